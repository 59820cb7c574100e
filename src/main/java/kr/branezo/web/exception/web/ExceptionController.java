/*
 * Turns servlet-container error forwards to /error/{statusCode}.do into an error page. It logs the
 * standard javax.servlet.error.* request attributes that the container sets on an error dispatch,
 * then picks a view named after the numeric status code.
 */
package kr.branezo.web.exception.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/error")
public class ExceptionController {
	private static final Logger logger = LoggerFactory.getLogger(ExceptionController.class);

	@RequestMapping(value="{statusCode}.do")
	public ModelAndView error(HttpServletRequest request, HttpServletResponse response, @PathVariable int statusCode) throws Exception {
		// These attributes are only filled when the container forwarded here as an error dispatch;
		// on a direct request each one logs as null.
		logger.error("ERROR_EXCEPTION : {}", request.getAttribute("javax.servlet.error.exception"));
		logger.error("ERROR_EXCEPTION_TYPE : {}", request.getAttribute("javax.servlet.error.exception_type"));
		logger.error("ERROR_MESSAGE : {}", request.getAttribute("javax.servlet.error.message"));
		logger.error("ERROR_REQUEST_URI : {}", request.getAttribute("javax.servlet.error.request_uri"));
		logger.error("ERROR_SERVLET_NAME : {}", request.getAttribute("javax.servlet.error.servlet_name"));
		logger.error("ERROR_STATUS_CODE : {}", request.getAttribute("javax.servlet.error.status_code"));

		// The view name is the prefix plus the bound code: a forward to /error/500.do selects
		// "/error/error500". A non-numeric segment cannot bind to the int parameter, so such a
		// path never reaches this line.
		return new ModelAndView("/error/error"+statusCode);
	}
}
