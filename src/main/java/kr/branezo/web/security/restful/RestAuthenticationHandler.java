/*
 * Answers authentication outcomes for a REST API as both the entry point and the success handler.
 * Rejections flow through commence into onDeny, which writes a JSON Response with the unauthorized
 * result code, a message localized by the request's "lang" header, the exception text and status
 * 401. Successes with a RestUserDetails principal go to onSuccess, which does nothing here.
 * Subclasses override onSuccess or onDeny, while the two interface methods are final.
 * RestAuthenticationFilter reads the user service held here to update nonces.
 */
package kr.branezo.web.security.restful;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.branezo.web.constants.ResultCodeConst;
import kr.branezo.web.model.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

public class RestAuthenticationHandler implements AuthenticationEntryPoint, AuthenticationSuccessHandler {
	
	/**
	 * Not used by this class itself; when null, RestAuthenticationFilter skips the nonce update.
	 */
	private RestUserDetailsService userService;
	
	/**
	 * Injected after construction; onDeny reads it, so it must be present before any rejection is
	 * handled.
	 */
	@Autowired
	private MessageSourceAccessor messageSourceAccessor;
	
	public RestAuthenticationHandler(RestUserDetailsService userService) {
		this.userService = userService;
	}

	public RestUserDetailsService getUserService() {
		return userService;
	}

	public void setUserService(RestUserDetailsService userService) {
		this.userService = userService;
	}

	public final void onAuthenticationSuccess(HttpServletRequest request,
				HttpServletResponse response, Authentication authentication)
	            throws IOException, ServletException {
		// Principals of other types are ignored and produce no output.
		if(authentication.getPrincipal() instanceof RestUserDetails) {
			onSuccess(request, response, (RestUserDetails) authentication.getPrincipal());
		}
		
	}
	
	/**
	 * Final so every rejection passes through the overridable onDeny.
	 */
	public final void commence(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException authException) throws IOException, ServletException {
		onDeny(request, response, authException);
	}
	
	/**
	 * Empty default hook, called from onAuthenticationSuccess and from RestAuthenticationFilter's
	 * success hook.
	 */
	public void onSuccess(HttpServletRequest request,
			HttpServletResponse response, RestUserDetails userDetail) {
	}
	
	public void onDeny(HttpServletRequest request, HttpServletResponse response, AuthenticationException ex) throws IOException {
		try {
			// A missing "lang" header falls back to English; for example, header "ko" gives Locale
			// "ko".
			Locale l = new Locale(request.getHeader("lang") == null ? "en" : request.getHeader("lang"));
			Response<Void> r = new Response<Void>();
			r.setResultCode(ResultCodeConst.UNAUTHORIZED_ERROR.getCode());
			// If the message source has no entry for the code in that locale, "Unauthorized" is
			// used.
			r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), "Unauthorized", l));
			r.setDetailMessage(ex.getMessage());
			ObjectMapper mapper = new ObjectMapper();
			String json = mapper.writeValueAsString(r);
			response.setContentType("application/json;charset=UTF-8");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.getWriter().print(json);
		} catch(IOException e) {
			// If serialization or the writer fails, the container's plain 401 error is sent with
			// the same text.
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
		}
	}
	
}
