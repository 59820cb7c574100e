/*
 * User lookup service that can also write a new key or nonce for a user onto the HTTP response;
 * RestAuthenticationFilter calls updateNonce after a successful REST login.
 */
package kr.branezo.web.security.restful;

import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.userdetails.UserDetailsService;

public interface RestUserDetailsService extends UserDetailsService {
	
	public static final String HEADER_NONCE = "nonce";

	public String updateKey(HttpServletResponse response, RestUserDetails userDetail);
	
	public void updateNonce(HttpServletResponse response, RestUserDetails userDetail);
	
}
