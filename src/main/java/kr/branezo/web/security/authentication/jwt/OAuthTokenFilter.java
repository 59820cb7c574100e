/*
 * Authentication filter built on Spring Security's processing-filter base class, which engages
 * only for requests matching the URL given to the constructor. Its attemptAuthentication returns
 * null, which the base class treats as no completed authentication, so neither success nor failure
 * handling runs for matching requests.
 */
package kr.branezo.web.security.authentication.jwt;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

public class OAuthTokenFilter extends AbstractAuthenticationProcessingFilter {

	/**
	 * Protected, so instances come from subclasses or this package; the URL becomes the base
	 * class's request matcher.
	 */
	protected OAuthTokenFilter(String defaultFilterProcessesUrl) {
		super(defaultFilterProcessesUrl);
	}

	private final ObjectMapper MAPPER = new ObjectMapper();

	@Override
	public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException, ServletException {
		return null;
	}

}
