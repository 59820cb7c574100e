package kr.branezo.web.excel;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import kr.branezo.web.beans.ConvertUtilsBeanHelper;
import kr.branezo.web.exception.MaxUploadRowExceededException;
import kr.branezo.web.exception.ParsingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.WorkbookUtil;
import org.jxls.area.Area;
import org.jxls.builder.AreaBuilder;
import org.jxls.builder.xls.XlsCommentAreaBuilder;
import org.jxls.common.CellRef;
import org.jxls.common.Context;
import org.jxls.reader.ReaderBuilder;
import org.jxls.reader.ReaderConfig;
import org.jxls.reader.XLSDataReadException;
import org.jxls.reader.XLSReadStatus;
import org.jxls.reader.XLSReader;
import org.jxls.transform.poi.PoiTransformer;
import org.jxls.util.JxlsHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

/**
 * <b>EXCEL 데이터를 WRITE OR READ 하는 매퍼</b>
 *
 */
public class ExcelMapper {

    @Autowired
    private HttpServletRequest request;

    /**
     * The prefix and suffix wrap the config name passed to readList. For example,
     * "/WEB-INF/excel/" + "user" + "" + ".xml" gives "/WEB-INF/excel/user.xml".
     */
    private String prefix = "";
    private String suffix = "";
    /**
     * Zero or negative turns the upload row check off. The default of -1 means no limit.
     */
    private int limit = -1;

    @PostConstruct
    protected void init() {
        // Registers the converters on the shared ReaderConfig instance, so they apply to readers
        // that use the global converter registry.
        final ConvertUtilsBeanHelper helper = new ConvertUtilsBeanHelper(ReaderConfig.getInstance().getConvertUtilsBean());
        helper.registerAll();
        helper.registerJxls();
    }

    /**
     * @return String
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * @param prefix
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * @return String
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * @param suffix
     */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * @return int
     */
    public int getLimit() {
        return limit;
    }

    /**
     * @param limit
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Excel - MultipartFile
     * @param excelFile
     * @param cls
     * @param configFilePath
     * @param <T>
     * @return
     */
    public <T> List<T> readList(final MultipartFile excelFile, final Class<T> cls, final String configFilePath) {
        Assert.notNull(excelFile, "Excel is null.");
        Assert.isTrue(!excelFile.isEmpty(), "Excel File is empty.");
        Assert.notNull(cls, "Class is null.");
        Assert.hasText(configFilePath, "Config File is empty.");

        // Without an injected request, the built name is opened as a plain file-system path. With
        // one, it is first resolved against the web application root.
        String configFile = getPrefix() + configFilePath + getSuffix() + ".xml";
        if (request != null) {
            configFile = request.getSession().getServletContext().getRealPath(configFile);
        }
        try (
            InputStream config = new BufferedInputStream(new FileInputStream(configFile));
        ) {
            final XLSReader reader = ReaderBuilder.buildFromXML(config);
            // The XML-built reader has its own converter provider, so the converters are
            // registered again here. Without this, the custom date and type conversions would not
            // apply to this read.
            final ConvertUtilsBeanHelper helper = new ConvertUtilsBeanHelper(reader.getConvertUtilsBeanProvider().getConvertUtilsBean());
            helper.registerAll();
            helper.registerJxls();
            final List<T> list = new ArrayList<>();
            final Map<String, List<T>> beans = new HashMap<>();
            // The bean key is the class simple name with a lowercased first letter plus "List".
            // For example, UserDto gives "userDtoList". The items name in the XML config must
            // match it, or the list stays empty.
            String className = cls.getSimpleName() + "List";
            className = StringUtils.lowerCase(className.charAt(0) + "") + className.substring(1);
            beans.put(className, list);
            try (
                InputStream excel = new BufferedInputStream(excelFile.getInputStream());
            ) {
                final XLSReadStatus status = reader.read(excel, beans);
                // A failed read status becomes a ParsingException that carries the reader's
                // messages.
                if (!status.isStatusOK()) throw new ParsingException(new Throwable(status.getReadMessages().toString()));
            } catch (IOException | InvalidFormatException ex) {
                throw ex;
            } catch (ParsingException ex) {
                throw ex;
            } catch (XLSDataReadException ex) {
                // The reader throws this when it marks the status failed, for a cell that does
                // not fit the config, so it becomes a ParsingException too.
                throw new ParsingException(ex);
            }

            // The check runs after the whole sheet has been read into memory. The exception
            // carries the configured limit, not the actual row count.
            if (limit > 0 && list.size() > limit) throw new MaxUploadRowExceededException(limit, "MAX UPLOAD ROW");
            return list;
        } catch (IOException | SAXException | InvalidFormatException ex) {
            // Checked I/O, XML and format errors are wrapped in ParsingException. An existing
            // ParsingException is rethrown as is, so it is not wrapped twice.
            throw new ParsingException(ex);
        } catch (ParsingException ex) {
            throw ex;
        } 
    }

    /**
     * @param is
     * @param os
     * @param context
     * @throws IOException
     */
    public void write(final InputStream is, final OutputStream os, final Context context) throws IOException {
        final JxlsHelper jxlsHelper = JxlsHelper.getInstance();
        // Processes the template with default JxlsHelper settings. Unlike writeXlsx, formula
        // processing is left as configured in the context.
        jxlsHelper.processTemplate(is, os, context);
    }

    /**
     * @param is
     * @param os
     * @param context
     * @throws EncryptedDocumentException
     * @throws IOException
     */
    public void writeXlsx(final InputStream is, final OutputStream os, final Context context) throws EncryptedDocumentException, IOException {
        PoiTransformer transformer;
        List<Area> xlsAreaList;

        // JXLS formula processing is turned off here. Excel recalculates formulas when the file is
        // opened, because the force flag is set below.
        context.getConfig().setIsFormulaProcessingRequired(false);

        Workbook workbook = WorkbookFactory.create(is);
        // This is a streaming SXSSF transformer that keeps a window of 600 rows in memory. Rows
        // that leave the window can no longer be revisited.
        transformer  = PoiTransformer.createSxssfTransformer(workbook, 600, true);

        AreaBuilder areaBuilder = new XlsCommentAreaBuilder(transformer);
        xlsAreaList = areaBuilder.build();
        // Every area is written to a "D_"-prefixed copy of its sheet first. For example,
        // "Sheet1!A1" goes to "D_Sheet1!A1". The copy's name is cut to Excel's 31 characters. Each
        // template sheet stays intact until all areas have been applied.
        for (Area xlsArea : xlsAreaList) {
            CellRef start = xlsArea.getStartCellRef();
            // apply the area at the given cell reference to produce a result at the destination area
            xlsArea.applyAt(new CellRef(getCopySheetName(start.getSheetName()), start.getRow(), start.getCol()), context);
        }

        for (Area xlsArea : xlsAreaList) {
            int index;
            String copyName = getCopySheetName(xlsArea.getStartCellRef().getSheetName());
            // remove source sheet
            index = workbook.getSheetIndex(workbook.getSheet(xlsArea.getStartCellRef().getSheetName()));
            // getSheet returns null for a missing name, which gives index -1, so missing sheets
            // are skipped. Without its copy the sheet is the result of an earlier area on it.
            if (index >= 0 && workbook.getSheet(copyName) != null) workbook.removeSheetAt(index);

            // rename destination sheet to have the name of the source sheet
            index = workbook.getSheetIndex(workbook.getSheet(copyName));
            if (index >= 0) workbook.setSheetName(index, xlsArea.getStartCellRef().getSheetName());
        }

        // forces formula recalculation in Excel
        workbook.setForceFormulaRecalculation(true);
        transformer.getWorkbook().write(os); // writes the workbook to output stream
        // deletes the temporary files of the streaming workbook
        transformer.dispose();
    }

    /**
     * The name of the sheet that writeXlsx fills for a template sheet: "D_" and the name, cut to
     * Excel's 31 characters.
     */
    private static String getCopySheetName(String sheetName) {
        return WorkbookUtil.createSafeSheetName("D_" + sheetName);
    }
}
