/*
 * Spring MVC view that fills an Excel template with the model and streams the result as a
 * download. Rendering first enforces an optional row limit on the model's "list", then takes the
 * template name from the model's Page or else from the "template" request parameter. It resolves
 * that name to a file in the web application and requires it to stay inside the prefix's
 * directory. It then copies every model entry into a JXLS Context and passes the template stream,
 * response stream and context to ExcelMapper.write. Prefix, suffix and limit come from setters,
 * and the overridable getExtension drives both the template lookup and the download file name.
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
import org.springframework.web.servlet.view.AbstractView;

public class ExcelView extends AbstractView {
	public static final String DEFAULT_CONTENT_TYPE = "application/vnd.ms-excel";
	public static final String DEFAULT_EXT = "xls";
	
	private String prefix = "";
	private String suffix = "";
	/**
	 * Any value of zero or less, including this default, turns the row check off.
	 */
	private int limit = -1;

    @Autowired
    private ExcelMapper excelMapper;

	public ExcelView() {
		super();
		setContentType(DEFAULT_CONTENT_TYPE);
	}
	
	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public String getExtension() {
		return DEFAULT_EXT;
	}
	

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		/* check limit */
		if(limit>0) {
			// The check applies only when "list" is a List; a missing entry or another type is not
			// counted.
			if(model.get("list") != null) {
				if(model.get("list") instanceof List) {
					@SuppressWarnings("unchecked")
					List<Object> list = (List<Object>) model.get("list");
					
					// With limit 1000, a list of 1000 rows passes and 1001 rows throws.
					if(list.size() > limit) {
						throw new MaxDownloadRowExceededException(limit, "MAX DOWNLOAD ROW");
					}
				}
			}
		}
		
		ServletOutputStream os = response.getOutputStream();
		Page page = (Page)model.get("page");
		String template = null;

		// A Page in the model takes precedence over the request parameter.
		if(page != null) {
			template = page.getTemplate();
		} else {
			template = request.getParameter("template");
		}
		
		// A null or empty name ends the request as not found before any file is opened.
		if(StringUtils.isEmpty(template)) 
			throw new NotFoundException();

		/* xls template file path */
		String fullPath = resolveTemplatePath(request, template);
		try (InputStream is = new FileInputStream(fullPath)) {
			// getFilename keeps only what follows the last '/', so prefix "/WEB-INF/xls/" and
			// template "report" give "report_<millis>.xls".
			String filename = StringUtils.getFilename(getPrefix() + template) + "_" + System.currentTimeMillis() + "." + getExtension();
			
			response.setContentType(DEFAULT_CONTENT_TYPE);
			response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\""); 
			
			Context context = new Context();
			// Each model entry becomes a template variable under its own key, including "list" and
			// "page".
			for (Map.Entry<String,Object> entry : model.entrySet()) {   
			    context.putVar(entry.getKey(), entry.getValue());
			}
			excelMapper.write(is, os, context);
		} catch(IOException e) {
			throw e;
		}
	}

	/**
	 * Builds prefix + template + suffix + "." + extension as a web-app path and maps it to a real
	 * file path. The base directory is the prefix up to and including its last '/', and a prefix
	 * with no '/' gives the web-app root. When either lookup gives null, fullPath is returned as
	 * it is.
	 */
	private String resolveTemplatePath(HttpServletRequest request, String template) throws Exception {
		ServletContext servletContext = request.getSession().getServletContext();
		String fullPath = servletContext.getRealPath(this.getPrefix() + template + this.getSuffix() + "." + getExtension());
		String prefix = this.getPrefix();
		String baseDir = servletContext.getRealPath(prefix.substring(0, prefix.lastIndexOf('/') + 1));
		if (fullPath == null || baseDir == null) {
			return fullPath;
		}
		// Canonical forms resolve ".." segments and symbolic links before the comparison.
		File base = new File(baseDir).getCanonicalFile();
		File file = new File(fullPath).getCanonicalFile();
		// Path.startsWith compares whole name elements, so ".../xls2/a.xls" is not counted as
		// inside ".../xls".
		if (!file.toPath().startsWith(base.toPath())) {
			throw new NotFoundException();
		}
		return fullPath;
	}
}
