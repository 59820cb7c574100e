/*
 * Runs ExcelMapper, ExcelXlsxView and ExcelView as beans of a web application context rooted at a
 * JUnit temporary folder, so template and mapping paths resolve to files the tests write there.
 * startContext copies the row mapping config, writes xlsx and xls templates of one shape through
 * writeTemplate and comment, and binds a request to the thread before any test runs; stopContext
 * undoes both. upload builds an in-memory xlsx for readList, model builds the view model, and
 * workbook reopens a rendered response so cells can be read back. The beans live for the whole
 * class, so a test that changes a view's or the mapper's limit puts it back to -1 in finally.
 */
package kr.branezo.web.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kr.branezo.web.TestSupport;
import kr.branezo.web.exception.MaxDownloadRowExceededException;
import kr.branezo.web.exception.MaxUploadRowExceededException;
import kr.branezo.web.exception.NotFoundException;
import kr.branezo.web.exception.ParsingException;
import kr.branezo.web.model.Page;
import kr.branezo.web.view.ExcelView;
import kr.branezo.web.view.ExcelXlsxView;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jxls.common.Context;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * ExcelMapper and the Excel views as beans of a web application context whose root is a
 * temporary folder.
 */
class ExcelJobsTest {

	/**
	 * Static, so one folder serves the whole class, as the static context built in startContext
	 * needs; JUnit deletes it after the class.
	 */
	@TempDir
	static Path root;
	private static MockServletContext servletContext;
	private static AnnotationConfigWebApplicationContext context;
	/**
	 * Fetched once and shared by all tests; its prefix is set once, and any limit a test sets must
	 * be restored.
	 */
	private static ExcelMapper mapper;
	// needs quotes in a cell reference and has Excel's longest length, 31
	private static final String SHEET = "Order List of 2024-Q1 for Seoul";

	@BeforeAll
	static void startContext() throws Exception {
		// Runs before the context exists, so whatever it sets is in place when refresh creates the
		// beans.
		TestSupport.initSystemProperties();
		// The mapping config goes to WEB-INF/excel/row.xml, which is the prefix set on the mapper
		// below plus the name "row" that the readList calls pass.
		File config = new File(root.toFile(), "WEB-INF/excel/row.xml");
		config.getParentFile().mkdirs();
		java.nio.file.Files.copy(ExcelJobsTest.class.getResourceAsStream("/excel/WEB-INF/excel/row.xml"), config.toPath());
		writeTemplate(new XSSFWorkbook(), "WEB-INF/xlsx/list.xlsx");
		// Sits one folder above the xlsx prefix and is reached only through "../outside", which
		// the refusal test expects to be rejected.
		writeTemplate(new XSSFWorkbook(), "WEB-INF/outside.xlsx");
		writeTemplate(new HSSFWorkbook(), "WEB-INF/xls/list.xls");

		// The "file:" base path and FileSystemResourceLoader make servlet-context lookups read the
		// temporary folder on disk.
		servletContext = new MockServletContext("file:" + root, new FileSystemResourceLoader());
		context = new AnnotationConfigWebApplicationContext();
		context.setServletContext(servletContext);
		// The classes are registered directly rather than scanned; ExcelView is later looked up by
		// the bean name "excelView".
		context.register(ExcelMapper.class, ExcelXlsxView.class, ExcelView.class);
		context.refresh();
		mapper = context.getBean(ExcelMapper.class);
		// Set after refresh, so it holds for every test in the class.
		mapper.setPrefix("/WEB-INF/excel/");
		// Binds a request to the current thread for code that reads it through
		// RequestContextHolder; stopContext resets it so it does not leak into later test classes.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(servletContext)));
	}

	@AfterAll
	static void stopContext() {
		RequestContextHolder.resetRequestAttributes();
		context.close();
	}

	/**
	 * SHEET with a header row and one jx:each row over "list" with ${row.name} and ${row.count}.
	 */
	private static void writeTemplate(Workbook workbook, String path) throws Exception {
		// The xlsx and xls templates share this layout, so both view tests can assert on the same
		// cells.
		Sheet sheet = workbook.createSheet(SHEET);
		Cell header = sheet.createRow(0).createCell(0);
		header.setCellValue("Name");
		sheet.getRow(0).createCell(1).setCellValue("Count");
		Cell name = sheet.createRow(1).createCell(0);
		name.setCellValue("${row.name}");
		sheet.getRow(1).createCell(1).setCellValue("${row.count}");
		// The area on the header cell spans A1:B2, and the each command on A2 repeats row 2 once
		// per item: with 3 items the data lands at row indexes 1 to 3, which is why the xlsx test
		// reads name2 at index 3.
		comment(sheet, header, "jx:area(lastCell=\"B2\")");
		comment(sheet, name, "jx:each(items=\"list\" var=\"row\" lastCell=\"B2\")");
		File file = new File(root.toFile(), path);
		file.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file)) {
			workbook.write(os);
		}
	}

	/**
	 * Attaches the text as a cell comment, which is where jxls reads its jx: commands; the anchor
	 * box spans two columns and three rows from the cell.
	 */
	private static void comment(Sheet sheet, Cell cell, String text) {
		CreationHelper helper = sheet.getWorkbook().getCreationHelper();
		Drawing<?> drawing = sheet.createDrawingPatriarch();
		ClientAnchor anchor = helper.createClientAnchor();
		anchor.setCol1(cell.getColumnIndex());
		anchor.setCol2(cell.getColumnIndex() + 2);
		anchor.setRow1(cell.getRowIndex());
		anchor.setRow2(cell.getRowIndex() + 3);
		Comment comment = drawing.createCellComment(anchor);
		comment.setString(helper.createRichTextString(text));
		cell.setCellComment(comment);
	}

	/**
	 * Builds an xlsx in memory with a sheet "Upload", one header cell in row 0 and the given rows
	 * from row 1. A null entry leaves its cell absent, a Number becomes a numeric cell, a
	 * LocalDateTime becomes a date cell with a date-time format, and anything else is written as
	 * its toString.
	 */
	private static MockMultipartFile upload(Object[][] rows) throws Exception {
		try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = workbook.createSheet("Upload");
			sheet.createRow(0).createCell(0).setCellValue("name");
			// Without a date format the cell would hold only a plain number, and POI's DateUtil
			// would not treat it as a date.
			short dateFormat = workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss");
			org.apache.poi.ss.usermodel.CellStyle style = workbook.createCellStyle();
			style.setDataFormat(dateFormat);
			for (int r = 0; r < rows.length; r++) {
				org.apache.poi.ss.usermodel.Row row = sheet.createRow(r + 1);
				for (int c = 0; c < rows[r].length; c++) {
					Object v = rows[r][c];
					if (v == null) {
						continue;
					}
					Cell cell = row.createCell(c);
					if (v instanceof Number) {
						cell.setCellValue(((Number) v).doubleValue());
					} else if (v instanceof LocalDateTime) {
						// Timestamp.valueOf and POI's date conversion both use the default zone,
						// so the stored value keeps the wall-clock fields, here 2024-03-01
						// 10:15:30.
						cell.setCellValue(Timestamp.valueOf((LocalDateTime) v));
						cell.setCellStyle(style);
					} else {
						cell.setCellValue(v.toString());
					}
				}
			}
			workbook.write(out);
			// The file name ends in .xlsx and the content type is left null.
			return new MockMultipartFile("file", "upload.xlsx", null, out.toByteArray());
		}
	}

	@Test
	void readListReadsRowsWithJavaTimeCells() throws Exception {
		// POI builds a time-only cell on 1899-12-31, where java.time gives Seoul another offset
		TimeZone zone = TimeZone.getDefault();
		// The default zone is JVM-wide, so the finally block restores it even when an assertion
		// fails.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		try {
			readListInSeoul();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private void readListInSeoul() throws Exception {
		LocalDateTime when = LocalDateTime.of(2024, 3, 1, 10, 15, 30);
		// convertTime gives the fraction of a day: 10:15:30 is 36930 of 86400 seconds, about
		// 0.4274. It goes through the Number branch of upload, so the cell carries no date format.
		double time = org.apache.poi.ss.usermodel.DateUtil.convertTime("10:15:30");
		// The first row fills the three time columns with midnight of the day, the full date-time
		// and the time fraction; the second leaves them absent, and the test expects null for
		// each.
		MockMultipartFile file = upload(new Object[][] {
			{ "Kim", 3, when.toLocalDate().atStartOfDay(), when, time },
			{ "Lee", 4, null, null, null } });

		List<Row> rows = mapper.readList(file, Row.class, "row");

		assertEquals(2, rows.size());
		assertEquals("Kim", rows.get(0).getName());
		assertEquals(3, rows.get(0).getCount());
		assertEquals(LocalDate.of(2024, 3, 1), rows.get(0).getDate());
		assertEquals(when, rows.get(0).getDateTime());
		assertEquals(LocalTime.of(10, 15, 30), rows.get(0).getTime());
		assertNull(rows.get(1).getDate());
		assertNull(rows.get(1).getDateTime());
		assertNull(rows.get(1).getTime());
	}

	@Test
	void readListRejectsBadInput() throws Exception {
		// A text cell where count, an int, is expected must fail as a ParsingException rather than
		// come back as 0.
		MockMultipartFile wrong = upload(new Object[][] { { "Kim", "not a number" } });
		assertThrows(ParsingException.class, () -> mapper.readList(wrong, Row.class, "row"));

		// With a limit of 1, two data rows must be refused, and the exception reports the limit it
		// hit.
		mapper.setLimit(1);
		try {
			MockMultipartFile two = upload(new Object[][] { { "Kim", 1 }, { "Lee", 2 } });
			MaxUploadRowExceededException e = assertThrows(MaxUploadRowExceededException.class, () -> mapper.readList(two, Row.class, "row"));
			assertEquals(1, e.getMaxUploadRow());
		} finally {
			// Restored to -1, the value the other tests read under.
			mapper.setLimit(-1);
		}

		// A zero-byte upload and a blank third argument both fail as argument errors, not parse
		// errors.
		MockMultipartFile empty = new MockMultipartFile("file", new byte[0]);
		assertThrows(IllegalArgumentException.class, () -> mapper.readList(empty, Row.class, "row"));
		assertThrows(IllegalArgumentException.class, () -> mapper.readList(upload(new Object[0][]), Row.class, " "));
	}

	/**
	 * Builds items name0 to name{rows-1}, each with a count equal to its index. A null template
	 * leaves out the page entry, so the view must find the template name elsewhere or fail.
	 */
	private Map<String, Object> model(String template, int rows) {
		Map<String, Object> model = new HashMap<>();
		Row[] list = new Row[rows];
		for (int i = 0; i < rows; i++) {
			list[i] = new Row("name" + i, i);
		}
		model.put("list", Arrays.asList(list));
		if (template != null) {
			Page page = new Page();
			page.setTemplate(template);
			model.put("page", page);
		}
		return model;
	}

	/**
	 * Reads the response bytes back with WorkbookFactory, which accepts both the xlsx and the xls
	 * format.
	 */
	private static Workbook workbook(MockHttpServletResponse response) throws Exception {
		return WorkbookFactory.create(new ByteArrayInputStream(response.getContentAsByteArray()));
	}

	@Test
	void xlsxViewRendersTheListThroughTheTemplate() throws Exception {
		ExcelXlsxView view = context.getBean(ExcelXlsxView.class);
		// The view is a shared singleton, and the refusal test sets the same prefix on it.
		view.setPrefix("/WEB-INF/xlsx/");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Template "list" under /WEB-INF/xlsx/ resolves to the list.xlsx written in startContext.
		view.render(model("list", 3), new MockHttpServletRequest(servletContext), response);

		assertEquals(ExcelXlsxView.DEFAULT_CONTENT_TYPE, response.getContentType());
		// The file name is the template name, an underscore, digits, then the extension.
		assertTrue(response.getHeader("Content-Disposition").matches("attachment; filename=\"list_\\d+\\.xlsx\""));
		try (Workbook workbook = workbook(response)) {
			assertEquals(1, workbook.getNumberOfSheets());
			Sheet sheet = workbook.getSheet(SHEET);
			assertEquals("Name", sheet.getRow(0).getCell(0).getStringCellValue());
			// Three items fill row indexes 1 to 3, so index 3 holds the last one, name2 with count
			// 2.
			assertEquals("name2", sheet.getRow(3).getCell(0).getStringCellValue());
			assertEquals(2, sheet.getRow(3).getCell(1).getNumericCellValue());
		}
	}

	@Test
	void xlsViewTakesTheTemplateParameter() throws Exception {
		ExcelView view = context.getBean("excelView", ExcelView.class);
		view.setPrefix("/WEB-INF/xls/");
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		// The model has no page entry, so the template name has to come from this request
		// parameter.
		request.setParameter("template", "list");
		MockHttpServletResponse response = new MockHttpServletResponse();
		view.render(model(null, 2), request, response);

		assertEquals(ExcelView.DEFAULT_CONTENT_TYPE, response.getContentType());
		assertTrue(response.getHeader("Content-Disposition").matches("attachment; filename=\"list_\\d+\\.xls\""));
		try (Workbook workbook = workbook(response)) {
			// With two items, index 2 holds the second, name1.
			assertEquals("name1", workbook.getSheet(SHEET).getRow(2).getCell(0).getStringCellValue());
		}
	}

	@Test
	void viewsRefuseTooManyRowsAndMissingOrOutsideTemplates() throws Exception {
		ExcelXlsxView view = context.getBean(ExcelXlsxView.class);
		view.setPrefix("/WEB-INF/xlsx/");
		// A limit of 2 against 3 items must be refused.
		view.setLimit(2);
		try {
			MockHttpServletResponse response = new MockHttpServletResponse();
			assertThrows(MaxDownloadRowExceededException.class,
					() -> view.render(model("list", 3), new MockHttpServletRequest(servletContext), response));
			// The test expects nothing written to the response once the limit is hit.
			assertEquals(0, response.getContentAsByteArray().length);
		} finally {
			view.setLimit(-1);
		}
		// No page entry and no template parameter leave the view with no template, which the test
		// expects to surface as NotFoundException.
		assertThrows(NotFoundException.class,
				() -> view.render(model(null, 1), new MockHttpServletRequest(servletContext), new MockHttpServletResponse()));
		// WEB-INF/outside.xlsx is a working template, but outside the prefix's folder
		assertThrows(NotFoundException.class,
				() -> view.render(model("../outside", 1), new MockHttpServletRequest(servletContext), new MockHttpServletResponse()));
	}

	@Test
	void writeXlsxReplacesEachTemplateSheetWithItsFilledCopy() throws Exception {
		// Two jxls areas on one sheet, "list" for the each area and "title" for the added area at
		// D1, check that both are filled in the same copy.
		Context jxls = new Context();
		jxls.putVar("list", Arrays.asList(new Row("a", 1), new Row("b", 2)));
		jxls.putVar("title", "Orders");
		ByteArrayOutputStream template = new ByteArrayOutputStream();
		try (Workbook workbook = new XSSFWorkbook(new File(root.toFile(), "WEB-INF/xlsx/list.xlsx"))) {
			// a second area on the same sheet
			Sheet sheet = workbook.getSheet(SHEET);
			Cell title = sheet.getRow(0).createCell(3);
			title.setCellValue("${title}");
			comment(sheet, title, "jx:area(lastCell=\"D1\")");
			workbook.write(template);
		}
		// POI keeps its temporary files in this folder under java.io.tmpdir; comparing the entry
		// count before and after checks that writeXlsx leaves none behind.
		File poiFiles = new File(System.getProperty("java.io.tmpdir"), "poifiles");
		// list() returns null when the folder does not exist yet, which is counted as zero.
		int tempFiles = poiFiles.list() == null ? 0 : poiFiles.list().length;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mapper.writeXlsx(new ByteArrayInputStream(template.toByteArray()), out, jxls);
		assertEquals(tempFiles, poiFiles.list() == null ? 0 : poiFiles.list().length);
		try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray()))) {
			// A single sheet under the template's name means the filled copy replaced the template
			// sheet rather than being added beside it.
			assertEquals(1, workbook.getNumberOfSheets());
			assertEquals(SHEET, workbook.getSheetName(0));
			assertEquals("b", workbook.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
			assertEquals("Orders", workbook.getSheetAt(0).getRow(0).getCell(3).getStringCellValue());
		}
	}
}
