/*
 * Wraps every request so that parameter reads pass through an XssEscapeRule before servlet code
 * sees them. init reads the rule class name and the exclusion settings from the filter's init
 * parameters. The wrapper then escapes values returned by getParameter, getParameterValues and
 * getParameterMap, except where isExcept matches the servlet path or the parameter name.
 */
package kr.branezo.web.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XssFormFilter implements Filter {

	private static final String PARAM_ESCAPE_RULE = "escapeRule";
	private static final String PARAM_EXCEPT_URL = "exceptUrl";
	private static final String PARAM_EXCEPT_PARAM_PREFIX = "exceptParamPrefix";
	private static final String PARAM_EXCEPT_PARAM_SUFFIX = "exceptParamsuffix";

	/**
	 * Set by init to either the named class or the default rule, so it is non-null for every
	 * request handled after init.
	 */
	private XssEscapeRule escapeRule = null;
	/**
	 * Used as a set: only the keys matter, and every value is null.
	 */
	private Map<String, String> exceptUrlMap = new HashMap<String, String>();
	private String exceptParamPrefix = null;
	private String exceptParamSuffix = null;

	private static Logger logger = LoggerFactory.getLogger(XssFormFilter.class);

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {

		filterChain.doFilter(new XssFormRequestWrapper((HttpServletRequest) request), response);

	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

		String rule = filterConfig.getInitParameter(PARAM_ESCAPE_RULE);
		String exceptUrl = filterConfig.getInitParameter(PARAM_EXCEPT_URL);

		exceptParamPrefix = filterConfig.getInitParameter(PARAM_EXCEPT_PARAM_PREFIX);
		exceptParamSuffix = filterConfig.getInitParameter(PARAM_EXCEPT_PARAM_SUFFIX);

		if (rule != null) {
			try {
				// 지정된 rule 클래스를 적용.
				escapeRule = (XssEscapeRule) Class.forName(rule).newInstance();
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				throw new ServletException("Invalid escapeRule: " + rule, e);
			}
		} else {
			// 기본 rule 적용.
			escapeRule = new XssEscapeRule();
		}

		if (exceptUrl != null) {
			// StringUtils.split without a separator splits on whitespace, so "/a.do /b.do"
			// excludes both paths. A path matches only when it is exactly equal to the servlet
			// path.
			for (String v : StringUtils.split(exceptUrl)) {
				this.exceptUrlMap.put(v, null);
			}
		}

	}

	/**
	 * Any one test excludes the parameter. An unset prefix makes indexOf return -1, and an unset
	 * suffix makes endsWith false for a non-null name, so those tests then never exclude anything.
	 */
	public boolean isExcept(String url, String param) {
		return exceptUrlMap.containsKey(url)
				|| StringUtils.indexOf(param, exceptParamPrefix) == 0
				|| StringUtils.endsWith(param, exceptParamSuffix);
	}

	private class XssFormRequestWrapper extends HttpServletRequestWrapper {

		public XssFormRequestWrapper(HttpServletRequest request) {
			super(request);
		}

		@Override
		public String getParameter(String name) {

			if (escapeRule != null && !isExcept(getServletPath(), name)) {
				String val = escapeRule.escape(super.getParameter(name));
				// The raw value is fetched a second time just for the trace log.
				logger.trace("XSS PARAM {} = {} / {}", name,
						super.getParameter(name), val);
				return val;
			} else {
				return super.getParameter(name);
			}

		}

		@Override
		public Map<String, String[]> getParameterMap() {

			if (escapeRule != null) {
				// work on a copy so the underlying request parameters are not escaped repeatedly
				Map<String, String[]> paramMap = new HashMap<String, String[]>(super.getParameterMap());

				for (Map.Entry<String, String[]> e : paramMap.entrySet()) {
					// Excluded keys keep their original arrays in the copy.
					if (isExcept(getServletPath(), e.getKey())) {
						continue;
					}
					String[] values = e.getValue();
					if (values != null) {
						// A fresh array is filled, so the container's original array is never
						// modified.
						String[] v = new String[values.length];
						for (int i = 0; i < values.length; i++) {
							String val = escapeRule.escape(values[i]);
							logger.trace("XSS PARAMMAP {} = {} / {}",
									e.getKey(), values[i], val);
							v[i] = val;
						}
						e.setValue(v);
					}
				}

				return paramMap;
			} else {

				return super.getParameterMap();
			}

		}

		@Override
		public String[] getParameterValues(String name) {

			if (escapeRule != null && !isExcept(getServletPath(), name)) {

				String[] values = super.getParameterValues(name);
				// A missing parameter returns null unchanged rather than an empty array.
				if (values != null) {
					String[] v = new String[values.length];
					for (int i = 0; i < values.length; i++) {
						String val = escapeRule.escape(values[i]);
						logger.trace("XSS PARAMS {} = {} / {}", name,
								values[i], val);
						v[i] = val;
					}
					return v;
				} else
					return values;
			} else {
				return super.getParameterValues(name);
			}

		}

	}

}
