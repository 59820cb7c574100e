/*
 * Builds localized Response objects and writes them out for web and security code. Each
 * getResponse fills in the result code and a message looked up by that code in a locale taken from
 * the session's "lang" attribute, or the JVM default when that attribute is absent. The overloads
 * without a session always use the default locale. getAlertResponse also puts the Response in
 * flash attribute "response" for the request after a redirect. writeJson serializes and flushes a
 * body, and generateUrl expands a redirect template using the request's first path segment and
 * session values.
 */
package kr.branezo.web.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.branezo.web.constants.ResultCodeConst;
import kr.branezo.web.model.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Component
public class ResponseUtil {

	@Autowired
	private MessageSourceAccessor messageSourceAccessor;

	public Response<Void> getResponse(ResultCodeConst resultCode) {
		return getResponse(null, resultCode);
	}
	
	public Response<Void> getResponse(ResultCodeConst resultCode, String defaultMessage) {
		return getResponse(null, resultCode, defaultMessage);
	}
	
	public Response<Void> getResponse(ResultCodeConst resultCode, String defaultMessage, Object[] args) {
		return getResponse(null, resultCode, defaultMessage, args);
	}
	
	public Response<Void> getResponse(HttpSession session, ResultCodeConst resultCode) {
		// A non-empty "lang" value such as "ko" becomes Locale "ko"; a missing or empty one keeps
		// the default.
		Locale l = Locale.getDefault();
		if(session != null && StringUtils.isNotEmpty((String) session.getAttribute("lang"))) {
			try {
				l = new Locale((String) session.getAttribute("lang"));
			} catch(Exception e) {}
		}
		Response<Void> r = new Response<Void>();
		r.setResultCode(resultCode.getCode());
		// With no message for the code, MessageSourceAccessor throws NoSuchMessageException; the
		// overloads below take a default message instead.
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), l));
		return r;
	}
	
	public Response<Void> getResponse(HttpSession session, ResultCodeConst resultCode, String defaultMessage) {
		Locale l = Locale.getDefault();
		if(session != null && StringUtils.isNotEmpty((String) session.getAttribute("lang"))) {
			try {
				l = new Locale((String) session.getAttribute("lang"));
			} catch(Exception e) {}
		}
		Response<Void> r = new Response<Void>();
		r.setResultCode(resultCode.getCode());
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), defaultMessage, l ));
		return r;
	}
	
	public Response<Void> getResponse(HttpSession session, ResultCodeConst resultCode, String defaultMessage, Object[] args) {
		Locale l = Locale.getDefault();
		if(session != null && StringUtils.isNotEmpty((String) session.getAttribute("lang"))) {
			try {
				l = new Locale((String) session.getAttribute("lang"));
			} catch(Exception e) {}
		}
		Response<Void> r = new Response<Void>();
		r.setResultCode(resultCode.getCode());
		// args fill the message's placeholders, for example a client IP for the other-login
		// message.
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), args, defaultMessage, l));
		return r;
	}
	
	public Response<Void> getAlertResponse(HttpSession session, RedirectAttributes redirectAttr, ResultCodeConst resultCode) {
		Response<Void> r = getResponse(session, resultCode);
		// Flash attributes survive one redirect, so the target page can show the result.
		redirectAttr.addFlashAttribute("response", r);
		return r;
	}
	
	public Response<Void> getAlertResponse(HttpSession session, RedirectAttributes redirectAttr, ResultCodeConst resultCode, String defaultMessage) {
		Response<Void> r = getResponse(session, resultCode, defaultMessage);
		redirectAttr.addFlashAttribute("response", r);
		return r;
	}
	
	public Response<Void> getAlertResponse(HttpSession session, RedirectAttributes redirectAttr, ResultCodeConst resultCode, String defaultMessage, Object[] args) {
		Response<Void> r = getResponse(session, resultCode, defaultMessage, args);
		redirectAttr.addFlashAttribute("response", r);
		return r;
	}
	
	public boolean isJsonAccept(HttpServletRequest request) {
		// A null Accept header yields -1, so it counts as not JSON.
		return StringUtils.indexOf(request.getHeader("Accept"), "application/json") != -1;
	}
	
	public void writeJson(HttpServletResponse response, Object res) throws IOException {
		// A null body writes nothing and leaves the response uncommitted.
		if(res != null) {
			ObjectMapper mapper = new ObjectMapper();
			String json = mapper.writeValueAsString(res);
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().print(json);
			// Flushing commits the response, so status and headers must be set before this call.
			response.flushBuffer();
		}
	}
	
	public String generateUrl(HttpServletRequest request, String targetUrl) {
		// The application-relative path plus query string, as built by Spring's UrlUtils.
		String source = UrlUtils.buildRequestUrl(request);
		String[] sourcePath = StringUtils.split(source, "/");
		String context = "";
		// Only a first segment without a dot is used; "/admin/list" gives "/admin", while
		// "/index.do" gives "".
		if(sourcePath.length > 0 && !sourcePath[0].contains(".")) {
				context = "/" + sourcePath[0];
		}
		
		// path segments starting with '$' are replaced by the session attribute of that name
		List<String> sessionList = new ArrayList<String>();
		// split drops empty tokens, so charAt(0) never sees an empty segment.
		String[] targetPath = StringUtils.split(targetUrl, "/");
		for(String key : targetPath) {
			if(key.charAt(0) == '$') {
				sessionList.add(StringUtils.substring(key, 1));
			}
		}
		
		// URI.create throws IllegalArgumentException for a template with illegal characters such
		// as spaces; any scheme, host or fragment is dropped, and only the path and query are
		// kept.
		URI u = URI.create(targetUrl);
		StringBuffer target = new StringBuffer();
		target.append(StringUtils.defaultString(u.getPath()));
		String q = StringUtils.defaultString(u.getQuery());
		if(StringUtils.isNotEmpty(q)) {
			target.append("?" + q);
		}
		
		// For example, request "/admin/user", template "/@context/login/$site/form?x=1" and
		// session attribute site "kr" give "/admin/login/kr/form?x=1".
		String servletPath = StringUtils.replace(target.toString(), "/@context", context);
		// getSession() creates a session if the request has none.
		HttpSession session = request.getSession();
		for(String key : sessionList) {
			// Only placeholders followed by a slash are replaced, so a trailing "$name" stays
			// literal; a missing attribute inserts "null".
			servletPath = StringUtils.replace(servletPath, "/$" + key + "/", "/" + (String) session.getAttribute(key) + "/");
		}
		return servletPath;
	}
	
}
