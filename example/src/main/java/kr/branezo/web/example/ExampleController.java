/*
 * One REST endpoint that shows both ways out of a controller: a Response with data filled in, or a
 * BizException that the library turns into an error Response.
 */
package kr.branezo.web.example;

import kr.branezo.web.constants.ResultCodeConst;
import kr.branezo.web.exception.BizException;
import kr.branezo.web.model.Response;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

	/**
	 * /hello?name=... answers the name as the filter escaped it; without a name the library's
	 * advice answers with its NOT_FOUND_ERROR Response.
	 */
	@GetMapping("/hello")
	public Response<String> hello(@RequestParam(required = false) String name) {
		if (name == null) {
			throw new BizException(ResultCodeConst.NOT_FOUND_ERROR.getCode(), "No name");
		}
		// Only data is set; resultCode, resultMessage and detailMessage stay null on the success
		// path.
		Response<String> response = new Response<String>();
		response.setData("Hello, " + name);
		return response;
	}
}
