/*
 * Responds to requests on a session that concurrent-session control has expired. It looks up the
 * same principal's sessions that are not expired, takes the first, and reads its client IP when
 * that principal is a SecurityUser, so the message can name the other login's address. A subclass
 * hook may supply its own JSON body. If the response is still open, JSON clients get 403 with a
 * Response body. Other clients get the same Response stored in session attribute "__login" and are
 * redirected to the expired URL, or get a bare 403 when none is set.
 */
package kr.branezo.web.security.session;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.branezo.web.constants.ResultCodeConst;
import kr.branezo.web.security.core.userdetails.SecurityUser;
import kr.branezo.web.util.ResponseUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.session.SessionInformationExpiredEvent;
import org.springframework.security.web.session.SessionInformationExpiredStrategy;

public class SimpleSessionInformationExpiredStrategy implements SessionInformationExpiredStrategy {

	private String expiredUrl;
	
	/**
	 * Default strategy; this class offers no way to replace it.
	 */
	private RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

	@Autowired
	private SessionRegistry sessionRegistry;
	
	@Autowired
	private ResponseUtil responseUtil;
	
	public void setExpiredUrl(String expiredUrl) {
		this.expiredUrl = expiredUrl;
	}

	public String getExpiredUrl() {
		return expiredUrl;
	}
	
	@Override
	public void onExpiredSessionDetected(SessionInformationExpiredEvent event) throws IOException, ServletException {
		SessionInformation si = event.getSessionInformation();
		// Passing false excludes expired sessions, so the list holds only the principal's
		// still-active sessions.
		List<SessionInformation> list = sessionRegistry.getAllSessions(si.getPrincipal(), false);
		SessionInformation otherSessionInfo = null;
		String clientIp = null;
		Object res = null;
		// Only the first remaining session is examined; with none, clientIp stays null and the
		// plain forbidden code is used.
		if(list != null && list.size() > 0) {
			otherSessionInfo = list.get(0);
			if(otherSessionInfo != null) {
				clientIp = getOtherClientIp(otherSessionInfo);
			}
		}
		// The hook runs even when no other session was found, and receives null in that case.
		res = onOnlyOneExpiredSessionDetected(event, otherSessionInfo);
		HttpServletRequest request = event.getRequest();
		HttpServletResponse response = event.getResponse();
		
		// A committed response can no longer take a status or body, so nothing is written then.
		if(!response.isCommitted()) {
			// A missing Accept header gives -1 here and takes the non-JSON path.
			if(StringUtils.indexOf(request.getHeader("Accept"), "application/json") != -1) {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				// The hook's result takes precedence over the built-in messages, but only for JSON
				// replies.
				if(res == null) {
					if(clientIp != null) {
						// The IP becomes the message argument, with an empty default message if
						// the code has no entry.
						responseUtil.writeJson(response, responseUtil.getResponse(ResultCodeConst.OTHER_LOGIN_ERROR, "", new Object[]{clientIp}));
					} else {
						responseUtil.writeJson(response, responseUtil.getResponse(ResultCodeConst.FORBIDDEN_ERROR));	
					}
				} else {
					responseUtil.writeJson(response, res);	
				}
			} else {
				if(expiredUrl != null) {
					if(clientIp != null) {
						// Stored in the session before redirecting; getSession() creates a session
						// if the request has none.
						request.getSession().setAttribute("__login", responseUtil.getResponse(ResultCodeConst.OTHER_LOGIN_ERROR, "", new Object[]{clientIp}));
					} else {
						request.getSession().setAttribute("__login", responseUtil.getResponse(ResultCodeConst.FORBIDDEN_ERROR));	
					}
					redirectStrategy.sendRedirect(request, response, responseUtil.generateUrl(request, expiredUrl));
				} else {
					if(clientIp != null) {
						request.getSession().setAttribute("__login", responseUtil.getResponse(ResultCodeConst.OTHER_LOGIN_ERROR, "", new Object[]{clientIp}));
					} else {
						request.getSession().setAttribute("__login", responseUtil.getResponse(ResultCodeConst.FORBIDDEN_ERROR));
					}
					// The same session attribute is set, but the client gets a container 403 page
					// instead of a redirect.
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
				}
			}
		}
	}
	
	/**
	 * Subclass hook: a non-null return is serialized as the JSON body, and null keeps the built-in
	 * messages.
	 */
	public Object onOnlyOneExpiredSessionDetected(SessionInformationExpiredEvent event, SessionInformation otherSessionInfo) throws IOException {
		return null;
	}
	
	/**
	 * Returns null for a null session or for a principal of any other type.
	 */
	public String getOtherClientIp(SessionInformation otherSessionInfo) {
		if(otherSessionInfo != null) {
			Object u = otherSessionInfo.getPrincipal();
			if(u instanceof SecurityUser) {
				SecurityUser su = (SecurityUser) u;
				return su.getClientIp();
			}
		}
		return null;
	}

}
