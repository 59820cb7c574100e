/*
 * Wraps each HTTP response before passing it down the filter chain, choosing one of two wrappers.
 * The first case is a User-Agent naming Internet Explorer below version 10 together with a
 * multipart/form-data request. There an anonymous wrapper turns a JSON content type into
 * text/plain once the output stream is opened. In every other case a
 * SendRedirectOverloadedResponse rewrites relative redirects into absolute URLs, built from
 * X-Forwarded-* headers or from the request itself. An optional RedirectHelper, set through the
 * setter before requests arrive, gets the last word on each redirect URL, and requests or
 * responses that are not HTTP pass through unwrapped.
 */
package kr.branezo.web.filter;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IE9CompatibilityFilter implements Filter {
	private static final Logger logger = LoggerFactory.getLogger(IE9CompatibilityFilter.class);


	/**
	 * Null unless injected; when null, the redirect wrapper is built without a helper and skips
	 * the final rewrite step.
	 */
	private RedirectHelper redirectHelper;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {

		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {

			HttpServletRequest req = (HttpServletRequest) request;
			HttpServletResponse res = (HttpServletResponse) response;

			boolean ie9 = isIeUnder9(req.getHeader("User-Agent"));
			boolean attach = isMultipart(req.getContentType());

			// Only this branch skips the redirect wrapper, so redirects issued while handling
			// multipart uploads from old IE are passed on unchanged.
			if (ie9 && attach) {
				// attachment 방식일때만 text/plain 변환
				filterChain.doFilter(request, new HttpServletResponseWrapper(res) {
					@Override
					public ServletOutputStream getOutputStream() throws IOException {
						ServletResponse response = getResponse();
						String ct = response != null ? response.getContentType() : null;
						// The check runs when the output stream is requested, so the content type
						// must already be set by then. Only the prefix is compared, ignoring case,
						// so "application/json;charset=UTF-8" matches too.
						if (ct != null && (ct.toLowerCase().startsWith("application/json"))) {
							logger.debug("IE9 Response Content-Type Change : text/plain;charset=UTF-8");
							response.setContentType("text/plain;charset=UTF-8");
						}
						return super.getOutputStream();
					}
				});
			} else {

				// Custom Redirect
				SendRedirectOverloadedResponse resp = null;

				if (redirectHelper != null) {
					resp = new SendRedirectOverloadedResponse(req, res, redirectHelper);
				}

				else {
					resp = new SendRedirectOverloadedResponse(req, res);
				}

				filterChain.doFilter(request, resp);
			}

		} else {
			filterChain.doFilter(request, response);
		}
	}

	@Override
	public void destroy() {
	}

	public RedirectHelper getRedirectHelper() {
		return redirectHelper;
	}


	public void setRedirectHelper(RedirectHelper redirectHelper) {
		this.redirectHelper = redirectHelper;
	}

	/**
	 * Returns true for any MSIE version below 10. The lookbehind takes the number after "MSIE",
	 * which must have a fraction: "MSIE 8.0" gives 8.0 and true, while a null agent, a non-IE
	 * agent or "MSIE 10" with no dot leave 9999 and give false.
	 */
	public boolean isIeUnder9(final String userAgent) {
		float ret = 9999;
		if (userAgent != null) {
			Matcher m = Pattern.compile("(?<=MSIE)\\s+\\d+(?:\\.\\d+)+").matcher(userAgent);
			if (m.find()) {
				ret = Float.parseFloat(m.group().trim());
			}
		}
		if (ret < 10) {
			return true;
		}
		return false;
	}

	/**
	 * StringUtils returns -1 for a null content type, so a missing type counts as not multipart,
	 * just like any other type.
	 */
	public boolean isMultipart(final String contentType) {
		return StringUtils.indexOfIgnoreCase(contentType, "multipart/form-data") >= 0;
	}

	/**
	 * Receives the fully built redirect URL and returns the URL that is actually sent.
	 */
	public static interface RedirectHelper {
		String sendRedirectInternal(String url);
	}

	/**
	 * Response wrapper that overrides sendRedirect to build absolute URLs
	 * from the request (or X-Forwarded-* headers when present).
	 */
	static class SendRedirectOverloadedResponse extends HttpServletResponseWrapper {
		private HttpServletRequest m_request;
		private RedirectHelper redirectHelper;

		public SendRedirectOverloadedResponse(HttpServletRequest inRequest, HttpServletResponse response) {
			super(response);
			m_request = inRequest;
		}

		public SendRedirectOverloadedResponse(HttpServletRequest inRequest, HttpServletResponse response, RedirectHelper redirectHelper) {
			super(response);
			m_request = inRequest;
			this.redirectHelper = redirectHelper;
		}

		@Override
		public void sendRedirect(String location) throws IOException {
			StringBuffer finalurl = new StringBuffer();

			// Check to see if this is relative, if not don't care.
			if (isUrlAbsolute(location)) {
				finalurl.append(location);
			} else {
				// From load balancer
				String xfProto = m_request.getHeader("X-Forwarded-Proto");
				String xfHost = m_request.getHeader("X-Forwarded-Host");
				String xfPort = m_request.getHeader("X-Forwarded-Port");

				// A proxy chain may send lists, whose first values are the ones the client used.
				String proto = (xfProto != null) ? StringUtils.substringBefore(xfProto, ",").trim() : m_request.getScheme();
				String host = (xfHost != null) ? StringUtils.substringBefore(xfHost, ",").trim() : m_request.getServerName();
				int port = (xfPort != null) ? NumberUtils.toInt(StringUtils.substringBefore(xfPort, ",").trim(), m_request.getServerPort()) : m_request.getServerPort();

				logger.trace("[REDIRECT] SendRedirect XFP : {},{},{} / {}", xfProto, xfHost, xfPort,
						m_request.getRequestURL().toString());

				finalurl.append(proto);
				finalurl.append("://");
				finalurl.append(host);
				// Do not append the port if it is the default for the protocol
				if ((StringUtils.equalsAnyIgnoreCase(proto, "https") && port != 443)
						|| (StringUtils.equalsAnyIgnoreCase(proto, "http") && port != 80)) {
					finalurl.append(":");
					finalurl.append(port);
				}
				// A location beginning with "/" is relative to the server, as the Servlet API reads
				// it, so it already holds the context path. Any other is relative to the request's
				// path.
				if (!location.startsWith("/")) {
					// Keeps the request URI up to and including its last slash: a request for
					// /ctx/board/view with location "list" yields /ctx/board/list.
					String uri = m_request.getRequestURI();
					finalurl.append(uri, 0, uri.lastIndexOf('/') + 1);
				}
				finalurl.append(location);

				logger.trace("[REDIRECT] SendRedirect Override : {}", finalurl.toString());
			}

			logger.trace("[REDIRECT] SendRedirect finalurl : {} --> {}", location, finalurl.toString());
			// The helper's result replaces the whole URL, for absolute locations as well as for
			// rebuilt ones.
			if (redirectHelper != null) {
				finalurl = new StringBuffer(redirectHelper.sendRedirectInternal(finalurl.toString()));
			}

			logger.trace("[REDIRECT] SendRedirect finalurl internal : {}", finalurl.toString());
			super.sendRedirect(finalurl.toString());
		}

		public boolean isUrlAbsolute(String url) {
			String lowercaseurl = url.toLowerCase();
			if (lowercaseurl.startsWith("http://") || lowercaseurl.startsWith("https://") || lowercaseurl.startsWith("//")) {
				return true;
			}
			return false;
		}
	}
}
