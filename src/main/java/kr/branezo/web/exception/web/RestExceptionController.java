/*
 * Serves the REST form of a not-found error as a JSON Response with HTTP status 404. The message
 * is localized from the request's "lang" header, which defaults to "en" when the header is absent.
 */
package kr.branezo.web.exception.web;

import java.util.Locale;

import kr.branezo.web.constants.ResultCodeConst;
import kr.branezo.web.model.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/error/rest")
public class RestExceptionController {
	@Autowired private MessageSourceAccessor messageSourceAccessor;

	@RequestMapping(value="404")
	public ResponseEntity<Response<Void>> handler404(@RequestHeader(value="lang", defaultValue="en") String lang) {
		// Only a language code is used. A header value of "ko" looks up the NOT_FOUND message in
		// Korean, and the fallback is "Not Found".
		Locale l = new Locale(lang);
		Response<Void> r = new Response<Void>();
		r.setResultCode(ResultCodeConst.NOT_FOUND_ERROR.getCode());
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), "Not Found", l));

		// The status is set explicitly, so clients receive 404 along with the result code in the
		// body.
		return new ResponseEntity<Response<Void>>(r, HttpStatus.NOT_FOUND);
	}
}
