/*
 * Lets components read the caller's address without passing the request around; as a singleton it
 * reaches the current request through the injected request proxy.
 */
package kr.branezo.web.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientUtil {

	/**
	 * Resolves to the request being handled on the current thread.
	 */
	@Autowired
	private HttpServletRequest request;

	public String getRemoteAddr() {
		// This is the address of the connection's peer, so behind a proxy it is the proxy's
		// address; no forwarding header is read.
		return request.getRemoteAddr();
	}
}
