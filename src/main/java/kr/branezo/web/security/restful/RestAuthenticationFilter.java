/*
 * Runs HTTP Basic authentication through the given manager, using the handler as the entry point
 * for rejected requests. After a successful login whose principal is a RestUserDetails, it
 * notifies the handler first and then has the handler's user service update the nonce on the
 * response.
 */
package kr.branezo.web.security.restful;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

public class RestAuthenticationFilter extends BasicAuthenticationFilter {

	/**
	 * Kept alongside the base class's entry point so the success hook can reach onSuccess and the
	 * user service.
	 */
	private RestAuthenticationHandler handler = null;
	
	public RestAuthenticationFilter(AuthenticationManager authenticationManager, RestAuthenticationHandler handler) {
		super(authenticationManager, handler);
		this.handler = handler;
	}

	@Override
	protected void onSuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException {
		// The base hook runs first; the REST steps below are skipped for principals of any other
		// type.
		super.onSuccessfulAuthentication(request, response, authentication);
		if(handler != null && authentication.getPrincipal() instanceof RestUserDetails) {
			handler.onSuccess(request, response, (RestUserDetails) authentication.getPrincipal());
			// The nonce update is optional: with no user service set, only onSuccess runs.
			if(handler.getUserService() != null) {
				handler.getUserService().updateNonce(response, (RestUserDetails) authentication.getPrincipal());
			}
		}
	}
	
}
