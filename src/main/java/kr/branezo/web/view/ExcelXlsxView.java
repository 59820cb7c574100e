/*
 * Produces xlsx downloads with the same steps as ExcelView: the row limit check, choosing the
 * template from the Page or the request, confining the template path, and copying the model into a
 * JXLS Context. It differs in the xlsx content type and extension and in calling
 * ExcelMapper.writeXlsx. The parent's resolveTemplatePath and excelMapper are private, so this
 * class has its own copies, and a change to the confinement rule must be made in both classes. The
 * overridden getExtension makes the template lookup and the download name both end in ".xlsx".
 */
package kr.branezo.web.view;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.branezo.web.excel.ExcelMapper;
import kr.branezo.web.exception.MaxDownloadRowExceededException;
import kr.branezo.web.exception.NotFoundException;
import kr.branezo.web.model.Page;

import org.jxls.common.Context;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class ExcelXlsxView extends ExcelView {
	/**
	 * Hides the parent constant, so references in this class use the xlsx type.
	 */
	public static final String DEFAULT_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	public static final String DEFAULT_EXT = "xlsx";

	@Autowired
	private ExcelMapper excelMapper;

	public ExcelXlsxView() {
		super();
		// The parent constructor has already set the xls type, so this call must come after
		// super() to win.
		setContentType(DEFAULT_CONTENT_TYPE);
	}

	@Override
	public String getExtension() {
		return DEFAULT_EXT;
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		/* check limit */
		if (getLimit() > 0) {
			if (model.get("list") != null) {
				if (model.get("list") instanceof List) {
					@SuppressWarnings("unchecked")
					List<Object> list = (List<Object>) model.get("list");

					if (list.size() > getLimit()) {
						throw new MaxDownloadRowExceededException(getLimit(), "MAX DOWNLOAD ROW");
					}
				}
			}
		}

		ServletOutputStream os = response.getOutputStream();
		Page page = (Page) model.get("page");
		String template = null;

		if (page != null) {
			template = page.getTemplate();
		} else {
			template = request.getParameter("template");
		}

		if (StringUtils.isEmpty(template))
			throw new NotFoundException();

		/* xlsx template file path */
		String fullPath = resolveTemplatePath(request, template);
		try (InputStream is = new FileInputStream(fullPath)) {
			String filename = StringUtils.getFilename(getPrefix() + template) + "_" + System.currentTimeMillis() + "." + getExtension();

			// This sets the xlsx type on the response whatever content type the view was
			// configured with.
			response.setContentType(DEFAULT_CONTENT_TYPE);
			response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");

			Context context = new Context();
			for (Map.Entry<String, Object> entry : model.entrySet()) {
				context.putVar(entry.getKey(), entry.getValue());
			}
		    // Uses the xlsx writer, while the parent calls write.
		    excelMapper.writeXlsx(is, os, context);
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Same containment rule as the parent, except the template path ends in ".xlsx", e.g. prefix
	 * "/WEB-INF/xls/" with "report" looks for "/WEB-INF/xls/report.xlsx".
	 */
	private String resolveTemplatePath(HttpServletRequest request, String template) throws Exception {
		ServletContext servletContext = request.getSession().getServletContext();
		String fullPath = servletContext.getRealPath(this.getPrefix() + template + this.getSuffix() + "." + getExtension());
		String prefix = this.getPrefix();
		String baseDir = servletContext.getRealPath(prefix.substring(0, prefix.lastIndexOf('/') + 1));
		if (fullPath == null || baseDir == null) {
			return fullPath;
		}
		File base = new File(baseDir).getCanonicalFile();
		File file = new File(fullPath).getCanonicalFile();
		if (!file.toPath().startsWith(base.toPath())) {
			throw new NotFoundException();
		}
		return fullPath;
	}
}
