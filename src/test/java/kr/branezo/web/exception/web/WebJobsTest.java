/*
 * Starts a Spring MVC context holding the exception advices, the error controllers, ResponseUtil
 * and two test controllers, then drives it through MockMvc with XssFormFilter and
 * IE9CompatibilityFilter in front. ApiController throws whatever failure(kind) builds, so each
 * case of that switch is one exception the REST advice must turn into a result code and message,
 * while PageController covers the page advice. setUp rebuilds the filters and clears the active
 * profiles before each test, because restAdviceBranches switches the shared environment to prod.
 * Requests accept JSON by default, so answers come back as JSON unless a test asks otherwise.
 */
package kr.branezo.web.exception.web;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ValidationException;

import kr.branezo.web.TestSupport;
import kr.branezo.web.constants.ResultCodeConst;
import kr.branezo.web.exception.AuthenticationException;
import kr.branezo.web.exception.BizDataException;
import kr.branezo.web.exception.BizException;
import kr.branezo.web.exception.ConflictException;
import kr.branezo.web.exception.MaxDownloadRowExceededException;
import kr.branezo.web.exception.MaxUploadRowExceededException;
import kr.branezo.web.exception.NotFoundException;
import kr.branezo.web.exception.ParameterException;
import kr.branezo.web.exception.ParsingException;
import kr.branezo.web.exception.UpgradeRequiredException;
import kr.branezo.web.filter.IE9CompatibilityFilter;
import kr.branezo.web.filter.XssEscapeRule;
import kr.branezo.web.filter.XssFormFilter;
import kr.branezo.web.model.Response;
import kr.branezo.web.model.env.Profile;
import kr.branezo.web.util.ResponseUtil;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.stereotype.Controller;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.support.RedirectAttributesModelMap;
import org.springframework.web.servlet.view.InternalResourceViewResolver;

/**
 * The advices, error controllers, filters and ResponseUtil in a Spring MVC context, as an
 * application registers them.
 */
@SpringJUnitWebConfig(WebJobsTest.Config.class)
class WebJobsTest {

	/**
	 * Imports the classes under test as beans instead of scanning for them, and supplies the
	 * MessageSourceAccessor from TestSupport, from which the expected texts below come.
	 */
	@Configuration
	@EnableWebMvc
	@Import({ RestExceptionHandlerController.class, ExceptionHandlerController.class, ExceptionController.class,
			RestExceptionController.class, Profile.class, ResponseUtil.class, ApiController.class, PageController.class })
	static class Config implements WebMvcConfigurer {
		@Bean
		MessageSourceAccessor messageSourceAccessor() {
			return TestSupport.messageSourceAccessor();
		}

		@Override
		public void configureViewResolvers(ViewResolverRegistry registry) {
			// An InternalResourceViewResolver with no prefix or suffix forwards to the view name
			// itself, which is why the expected forward is just /error/error.
			registry.viewResolver(new InternalResourceViewResolver());
		}
	}

	/** A @RestController that throws what the request names. */
	@RestController
	static class ApiController {
		/**
		 * Never returns normally, so every call goes through the exception handling.
		 */
		@GetMapping("/api/fail/{kind}")
		void fail(@PathVariable String kind) throws Exception {
			throw failure(kind);
		}

		@GetMapping("/api/param")
		String param(@RequestParam String name) {
			return name;
		}

		/**
		 * Returns each way of reading a parameter, as a single value, an array and a map, so the
		 * test sees that escaping covers all three, plus the two names excepted by prefix and
		 * suffix.
		 */
		@GetMapping("/echo/**")
		Map<String, Object> echo(HttpServletRequest request) {
			Map<String, Object> echo = new HashMap<>();
			echo.put("one", request.getParameter("q"));
			echo.put("values", request.getParameterValues("q"));
			echo.put("map", request.getParameterMap());
			echo.put("raw", request.getParameter("raw_q"));
			echo.put("html", request.getParameter("q_html"));
			return echo;
		}

		/**
		 * Gives the IE9 test a multipart endpoint whose answer content type the filter may change.
		 */
		@PostMapping("/upload")
		Response<String> upload() {
			Response<String> r = new Response<String>();
			r.setData("done");
			return r;
		}

		/**
		 * Redirects to the raw parameter so the tests can see how the IE9 filter rewrites the
		 * location.
		 */
		@GetMapping("/go")
		void go(@RequestParam String to, HttpServletResponse response) throws IOException {
			response.sendRedirect(to);
		}
	}

	/** A plain @Controller for ExceptionHandlerController. */
	@Controller
	static class PageController {
		@GetMapping("/page/fail")
		String fail() {
			throw new NotFoundException();
		}
	}

	/**
	 * Maps each kind to one exception; an unknown kind such as "other" falls to
	 * IllegalStateException, which the tests expect as E9999.
	 */
	static Exception failure(String kind) {
		switch (kind) {
		case "biz": {
			// With the argument kim, the expected message is "Login of kim failed."; internalBiz
			// builds the same code without arguments and expects the placeholder {0} left in
			// place.
			BizException e = new BizException("E100.login", "fallback");
			e.setArgs(new Object[] { "kim" });
			return e;
		}
		// Carries the data {id: 7}, which restAdviceBranches expects back under $.data.id.
		case "bizData": return new BizDataException("E100.data", "fallback", Collections.singletonMap("id", 7), new Object[] { "lee" });
		case "notFound": return new NotFoundException();
		case "param": return new ParameterException();
		case "conflict": return new ConflictException();
		case "duplicate": return new DuplicateKeyException("duplicate key");
		case "bind": {
			// Two global errors; the expected message is their default messages, each followed by
			// a space.
			BindException e = new BindException(new Object(), "user");
			e.reject("name.required", "Name is required.");
			e.reject("age.low", "Age is too low.");
			return e;
		}
		case "validation": return new ValidationException("age must be positive");
		// 10 * 1024 * 1024 = 10485760 bytes, which the expected message shows as 10 MB.
		case "uploadSize": return new MaxUploadSizeExceededException(10 * 1024 * 1024);
		case "uploadRow": return new MaxUploadRowExceededException(100, "too many");
		case "downloadRow": return new MaxDownloadRowExceededException(200, "too many");
		case "upgrade": return new UpgradeRequiredException();
		case "ownAuth": return new AuthenticationException("own");
		case "springAuth": return new BadCredentialsException("bad");
		// The expected results show which part of these Spring Security wrappers is reported: the
		// BizException's code for internalBiz, E4010 with the ParsingException's text for
		// internalArcode, and E4010 with the NotFoundException's text for authService.
		case "internalBiz": return new InternalAuthenticationServiceException("internal", new BizException("E100.login", "fallback"));
		case "internalArcode": return new InternalAuthenticationServiceException("internal", new ParsingException());
		case "authService": return new AuthenticationServiceException("service", new NotFoundException());
		// Carries a 404 status; restAdviceBranches expects that status on the response with code
		// E5020, while every other case answers 200.
		case "restStatus": return new HttpClientErrorException(HttpStatus.NOT_FOUND);
		case "rest": return new RestClientException("remote down");
		default: return new IllegalStateException("boom");
		}
	}

	@Autowired
	private WebApplicationContext wac;
	private MockMvc mvc;

	@BeforeEach
	void setUp() throws Exception {
		// exceptUrl lists space-separated paths that are left unescaped; exceptParamPrefix and
		// exceptParamsuffix name parameters left unescaped by their prefix and suffix.
		XssFormFilter xss = new XssFormFilter();
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("exceptUrl", "/echo/raw /echo/other");
		config.addInitParameter("exceptParamPrefix", "raw_");
		config.addInitParameter("exceptParamsuffix", "_html");
		xss.init(config);
		// Every request defaults to GET with Accept JSON; a test's own builder sets the path and
		// can override Accept.
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(xss, new IE9CompatibilityFilter())
			.defaultRequest(get("/").accept(MediaType.APPLICATION_JSON)).build();
		((ConfigurableEnvironment) wac.getEnvironment()).setActiveProfiles();
	}

	/**
	 * Each row is kind, code and message, and all answer 200 with a detailMessage, since no
	 * profile is active; the single quotes keep the trailing space of the bind message, which
	 * CsvSource would otherwise trim.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"biz         | E100.login | Login of kim failed.",
		"bizData     | E100.data  | Login of lee failed.",
		"notFound    | E4040      | The requested resource was not found.",
		"param       | E4000      | The request parameters are not valid.",
		"conflict    | E4090      | The request conflicts with existing data.",
		"duplicate   | E4090      | The request conflicts with existing data.",
		"bind        | E4000      | 'Name is required. Age is too low. '",
		"validation  | E4000      | The request parameters are not valid.",
		"uploadSize  | E4130      | The upload is larger than the limit of 10 MB.",
		"uploadRow   | E4131      | The upload has more rows than the limit of 100.",
		"downloadRow | E4132      | The download has more rows than the limit of 200.",
		"upgrade     | E4260      | An upgrade is required.",
		"ownAuth     | E4010      | Authentication is required.",
		"springAuth  | E4010      | Authentication is required.",
		"internalBiz | E100.login | Login of {0} failed.",
		"internalArcode | E4010   | The data could not be parsed.",
		"authService | E4010      | The requested resource was not found.",
		"rest        | E5020      | A remote service call failed.",
		"other       | E9999      | An error occurred while processing the request." })
	void restAdviceAnswersOneResponsePerException(String kind, String code, String message) throws Exception {
		mvc.perform(get("/api/fail/" + kind))
			.andExpect(status().isOk())
			.andExpect(jsonPath("$.resultCode").value(code))
			.andExpect(jsonPath("$.resultMessage").value(message))
			.andExpect(jsonPath("$.detailMessage").exists());
	}

	@Test
	void restAdviceBranches() throws Exception {
		mvc.perform(get("/api/fail/bizData")).andExpect(jsonPath("$.data.id").value(7));
		// The lang header picks the ko message instead of the default English one.
		mvc.perform(get("/api/fail/notFound").header("lang", "ko"))
			.andExpect(jsonPath("$.resultMessage").value("찾을 수 없습니다."));
		mvc.perform(get("/api/param"))
			.andExpect(jsonPath("$.resultCode").value("E4000"));
		// a remote status passes on
		mvc.perform(get("/api/fail/restStatus"))
			.andExpect(status().isNotFound())
			.andExpect(jsonPath("$.resultCode").value("E5020"));

		((ConfigurableEnvironment) wac.getEnvironment()).setActiveProfiles("prod");
		// Under prod the biz case hides detailMessage, while a ValidationException still passes
		// its own text as the detail.
		mvc.perform(get("/api/fail/biz")).andExpect(jsonPath("$.detailMessage").value(nullValue()));
		mvc.perform(get("/api/fail/validation")).andExpect(jsonPath("$.detailMessage").value("age must be positive"));
	}

	@Test
	void pageAdviceWritesJsonOrTheErrorView() throws Exception {
		// One exception gets two answers, chosen by Accept: JSON gets the REST-style body, while
		// HTML is forwarded to the error view with the response in the model as __exception. Here
		// the ko language comes from the session attribute rather than a header.
		mvc.perform(get("/page/fail").accept(MediaType.APPLICATION_JSON))
			.andExpect(content().contentType("application/json;charset=UTF-8"))
			.andExpect(jsonPath("$.resultCode").value("E4040"));
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("lang", "ko");
		mvc.perform(get("/page/fail").accept(MediaType.TEXT_HTML).session(session))
			.andExpect(forwardedUrl("/error/error"))
			.andExpect(model().attribute("__exception", org.hamcrest.Matchers.hasProperty("resultMessage",
					org.hamcrest.Matchers.equalTo("찾을 수 없습니다."))));
	}

	@Test
	void errorControllers() throws Exception {
		// /error/404.do forwards to the error404 view, while /error/rest/404 answers JSON with
		// status 404 and follows the lang header.
		mvc.perform(get("/error/404.do")).andExpect(forwardedUrl("/error/error404"));
		mvc.perform(get("/error/rest/404"))
			.andExpect(status().isNotFound())
			.andExpect(jsonPath("$.resultCode").value("E4040"))
			.andExpect(jsonPath("$.resultMessage").value("The requested resource was not found."));
		mvc.perform(get("/error/rest/404").header("lang", "ko"))
			.andExpect(jsonPath("$.resultMessage").value("찾을 수 없습니다."));
	}

	@Test
	void xssFormFilterEscapesParametersButNotTheExceptions() throws Exception {
		// q has two values and every way of reading it comes back escaped, with < > & ' " turned
		// into &lt; &gt; &amp; &#39; &quot;; raw_q and q_html keep their markup through the prefix
		// and suffix exceptions.
		mvc.perform(get("/echo/x").param("q", "<b>&'\"", "<i>").param("raw_q", "<p>").param("q_html", "<p>"))
			.andExpect(jsonPath("$.one").value("&lt;b&gt;&amp;&#39;&quot;"))
			.andExpect(jsonPath("$.values[1]").value("&lt;i&gt;"))
			.andExpect(jsonPath("$.map.q[1]").value("&lt;i&gt;"))
			.andExpect(jsonPath("$.map.raw_q[0]").value("<p>"))
			.andExpect(jsonPath("$.raw").value("<p>"))
			.andExpect(jsonPath("$.html").value("<p>"));
		// MockMvc leaves the servlet path empty by default, so it is set here to match /echo/raw,
		// a listed exceptUrl, under which q stays unescaped.
		mvc.perform(get("/echo/raw").servletPath("/echo/raw").param("q", "<b>"))
			.andExpect(jsonPath("$.one").value("<b>"))
			.andExpect(jsonPath("$.values[0]").value("<b>"));
	}

	/**
	 * Upper-cases values, so <b> coming back as <B> rather than &lt;b&gt; shows that the named
	 * rule replaced the default escaping.
	 */
	public static class ShoutingRule extends XssEscapeRule {
		@Override
		public String escape(String value) {
			return value == null ? null : value.toUpperCase();
		}
	}

	@Test
	void xssFormFilterLoadsTheNamedRule() throws Exception {
		XssFormFilter xss = new XssFormFilter();
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("escapeRule", ShoutingRule.class.getName());
		xss.init(config);
		MockMvcBuilders.webAppContextSetup(wac).addFilters(xss).build()
			.perform(get("/echo/x").param("q", "<b>").accept(MediaType.APPLICATION_JSON))
			.andExpect(jsonPath("$.one").value("<B>"));

		// The same config is reused with the value replaced; an unknown class name must make init
		// fail with ServletException.
		config.addInitParameter("escapeRule", "no.such.Rule");
		assertThrows(ServletException.class, () -> new XssFormFilter().init(config));
	}

	@Test
	void ie9FilterAnswersUploadsAsTextAndMakesRedirectsAbsolute() throws Exception {
		// A user agent with MSIE 9.0 gets the multipart answer as text/plain; any other agent gets
		// JSON.
		String ie9 = "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)";
		mvc.perform(multipart("/upload").file("f", new byte[] { 1 }).header("User-Agent", ie9))
			.andExpect(content().contentType("text/plain;charset=UTF-8"))
			.andExpect(content().string(containsString("done")));
		mvc.perform(multipart("/upload").file("f", new byte[] { 1 }).header("User-Agent", "Mozilla/5.0 Chrome/120"))
			.andExpect(content().contentType(MediaType.APPLICATION_JSON));

		// a location from "/" already holds the context path; any other is relative to the request
		mvc.perform(get("/app/go").contextPath("/app").param("to", "/app/target"))
			.andExpect(redirectedUrl("http://localhost/app/target"));
		// A relative location resolves against the request's folder, so "landing" from /app/go
		// becomes /app/landing.
		mvc.perform(get("/app/go").contextPath("/app").param("to", "landing"))
			.andExpect(redirectedUrl("http://localhost/app/landing"));
		// X-Forwarded-Proto, Host and Port build the absolute location: port 8443 is kept, while
		// 443, the https default, is dropped in the next case.
		mvc.perform(get("/go").param("to", "/target").header("X-Forwarded-Proto", "https")
				.header("X-Forwarded-Host", "example.com").header("X-Forwarded-Port", "8443"))
			.andExpect(redirectedUrl("https://example.com:8443/target"));
		mvc.perform(get("/go").param("to", "/target").header("X-Forwarded-Proto", "https")
				.header("X-Forwarded-Host", "example.com").header("X-Forwarded-Port", "443"))
			.andExpect(redirectedUrl("https://example.com/target"));
		// An already absolute location passes unchanged.
		mvc.perform(get("/go").param("to", "http://other.example/x"))
			.andExpect(redirectedUrl("http://other.example/x"));

		IE9CompatibilityFilter helped = new IE9CompatibilityFilter();
		helped.setRedirectHelper(url -> url.replace("http://", "https://"));
		MockMvcBuilders.webAppContextSetup(wac).addFilters(helped).build()
			.perform(get("/go").param("to", "/target"))
			.andExpect(redirectedUrl("https://localhost/target"));
	}

	@Test
	void responseUtilBuildsResponsesAndUrls() throws Exception {
		ResponseUtil util = wac.getBean(ResponseUtil.class);
		MockHttpSession session = new MockHttpSession();
		// Without lang in the session the message is the default English one; with ko it is the
		// Korean one.
		assertEquals("The requested resource was not found.", util.getResponse(session, ResultCodeConst.NOT_FOUND_ERROR).getResultMessage());
		session.setAttribute("lang", "ko");
		assertEquals("찾을 수 없습니다.", util.getResponse(session, ResultCodeConst.NOT_FOUND_ERROR).getResultMessage());
		// The argument is filled into the message, so the address appears at its end.
		Response<Void> other = util.getResponse(ResultCodeConst.OTHER_LOGIN_ERROR, "", new Object[] { "10.0.0.9" });
		assertEquals("E4032", other.getResultCode());
		assertTrue(other.getResultMessage().endsWith("from 10.0.0.9."));

		RedirectAttributesModelMap redirect = new RedirectAttributesModelMap();
		// Besides returning the response, getAlertResponse puts it in the flash attributes under
		// "response".
		Response<Void> alert = util.getAlertResponse(session, redirect, ResultCodeConst.PARAM_ERROR);
		assertEquals(alert, redirect.getFlashAttributes().get("response"));

		MockHttpServletRequest request = new MockHttpServletRequest();
		// No Accept header does not count as JSON, while an Accept listing JSON at a lower q value
		// does.
		assertFalse(util.isJsonAccept(request));
		request.addHeader("Accept", "text/html, application/json;q=0.9");
		assertTrue(util.isJsonAccept(request));

		MockHttpServletResponse response = new MockHttpServletResponse();
		// Sets the JSON content type with UTF-8 and commits the response.
		util.writeJson(response, alert);
		assertEquals("application/json;charset=UTF-8", response.getContentType());
		assertTrue(response.isCommitted());
		assertTrue(response.getContentAsString().contains("\"resultCode\":\"E4000\""));

		// @context becomes the first segment of the servlet path, /shop, and $site becomes the
		// session attribute site, s1.
		request.setServletPath("/shop/users/list");
		request.getSession().setAttribute("site", "s1");
		assertEquals("/shop/login?next=1", util.generateUrl(request, "/@context/login?next=1"));
		assertEquals("/shop/s1/home", util.generateUrl(request, "/@context/$site/home"));
	}
}
