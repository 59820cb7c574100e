/*
 * Drives the library's security handlers through MockMvc against the filter chains in
 * SecurityTestConfig. These are the entry point, the access-denied handler, the login failure and
 * success handlers, the one-session-per-user expiry strategy and REST Basic auth with a nonce.
 * Most handlers answer JSON when the request accepts it and otherwise forward or redirect, leaving
 * a Response in the "__login" session attribute whose result code the tests read. setUp rebuilds
 * only MockMvc and the JdbcTemplate, so database rows changed by one test stay for the next. For
 * that reason, tests that change rows use their own usernames.
 */
package kr.branezo.web.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.branezo.web.model.Response;
import kr.branezo.web.security.authentication.LoginFailureHandler;
import kr.branezo.web.security.authentication.SimpleUrlAuthenticationEntryPoint;
import kr.branezo.web.security.core.userdetails.SecurityUser;
import kr.branezo.web.security.session.SimpleSessionInformationExpiredStrategy;
import kr.branezo.web.util.AuthEncUtil;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@SpringJUnitWebConfig(SecurityTestConfig.class)
class SecurityJobsTest {

	@Autowired
	private WebApplicationContext wac;
	private JdbcTemplate jdbc;
	private MockMvc mvc;

	@BeforeEach
	void setUp() {
		// Reads the same embedded database the handlers write to, so tests can check the error
		// counter and the last login time.
		jdbc = new JdbcTemplate(wac.getBean(javax.sql.DataSource.class));
		// springSecurity() puts the security filter chains in front of MockMvc; without it none of
		// the handlers under test would run.
		mvc = MockMvcBuilders.webAppContextSetup(wac).apply(springSecurity()).build();
	}

	/**
	 * Reads the result code of the Response that a handler stored in the session. It throws a
	 * NullPointerException if no handler stored one.
	 */
	private static String loginCode(HttpSession session) {
		return ((Response<?>) session.getAttribute("__login")).getResultCode();
	}

	/**
	 * Posts to the form login URL with a chosen remote address. The success handler records it on
	 * the principal, and the expiry message quotes it.
	 */
	private static MockHttpServletRequestBuilder login(String username, String password, String address) {
		return post("/login").param("username", username).param("password", password)
			.with(request -> {
				request.setRemoteAddr(address);
				return request;
			});
	}

	@Test
	void entryPointAnswersJsonOrRedirectsToLogin() throws Exception {
		// An unauthenticated JSON request gets 403 with code E4030 from the entry point instead of
		// a redirect.
		mvc.perform(get("/home").accept(MediaType.APPLICATION_JSON))
			.andExpect(status().isForbidden())
			.andExpect(jsonPath("$.resultCode").value("E4030"));
		// The same request asking for HTML is redirected to the configured login form URL.
		mvc.perform(get("/home").accept(MediaType.TEXT_HTML)).andExpect(redirectedUrl("/login"));

		// Overriding onEntryPoint replaces the body written for JSON requests, while the status
		// stays 403.
		SimpleUrlAuthenticationEntryPoint custom = new SimpleUrlAuthenticationEntryPoint() {
			@Override
			public Object onEntryPoint(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response,
					org.springframework.security.core.AuthenticationException authException) {
				return java.util.Collections.singletonMap("login", "required");
			}
		};
		// Gives this hand-made instance the same injected collaborators the bean version has,
		// since it lives outside the filter chain.
		wac.getAutowireCapableBeanFactory().autowireBean(custom);
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("Accept", "application/json");
		MockHttpServletResponse response = new MockHttpServletResponse();
		custom.commence(request, response, new InsufficientAuthenticationException("none"));
		assertEquals(403, response.getStatus());
		assertEquals("{\"login\":\"required\"}", response.getContentAsString());
	}

	@Test
	void accessDeniedAnswersJsonOrForwardsToTheErrorPage() throws Exception {
		// The user is authenticated but lacks ADMIN, so a JSON request gets 403 and E4030 from the
		// access-denied handler.
		mvc.perform(get("/admin/page").with(user("kim")).accept(MediaType.APPLICATION_JSON))
			.andExpect(status().isForbidden())
			.andExpect(jsonPath("$.resultCode").value("E4030"));
		// For HTML the handler forwards to its error page, keeps the 403 status and stores the
		// same code in the session.
		MvcResult page = mvc.perform(get("/admin/page").with(user("kim")).accept(MediaType.TEXT_HTML))
			.andExpect(status().isForbidden())
			.andExpect(forwardedUrl("/denied"))
			.andReturn();
		assertEquals("E4030", loginCode(page.getRequest().getSession()));
		// With the ADMIN role the controller answers normally.
		mvc.perform(get("/admin/page").with(user("boss").roles("ADMIN"))).andExpect(status().isOk());
		// CsrfFilter denies before the request is wrapped, so it has no principal
		mvc.perform(post("/form/save").accept(MediaType.TEXT_HTML)).andExpect(status().isForbidden());
	}

	@Test
	void loginFailureGivesACodePerCause() throws Exception {
		// Each row holds username, password and expected code. The UserDetailsService in
		// SecurityTestConfig turns each name into a different failure, and "boom" throws a plain
		// exception from the store, which gets E4011. A wrong password and an unknown user share
		// E4012.
		String[][] cases = { { "kim", "wrong", "E4012" }, { "nobody", "pw", "E4012" }, { "locked", "pw", "E4013" },
				{ "disabled", "pw", "E4014" }, { "expired", "pw", "E4015" }, { "stale", "pw", "E4016" },
				{ "boom", "pw", "E4011" } };
		for (String[] c : cases) {
			MvcResult result = mvc.perform(login(c[0], c[1], "10.0.0.1").accept(MediaType.APPLICATION_JSON))
				.andExpect(status().isUnauthorized())
				.andExpect(jsonPath("$.resultCode").value(c[2]))
				.andReturn();
			// The code appears both in the JSON body and in the session; the username is passed as
			// the assertion message, so a failure names its case.
			assertEquals(c[2], loginCode(result.getRequest().getSession()), c[0]);
		}
		// Without a JSON Accept header the failure handler forwards to its error page instead of
		// answering 401 JSON.
		MvcResult page = mvc.perform(login("locked", "pw", "10.0.0.1")).andExpect(forwardedUrl("/login/error")).andReturn();
		assertEquals("E4013", loginCode(page.getRequest().getSession()));

		LoginFailureHandler handler = wac.getBean(LoginFailureHandler.class);
		// The handler is a singleton shared by all tests, so the finally block restores forwarding
		// whatever the assertion does.
		handler.setUseForward(false);
		try {
			mvc.perform(login("locked", "pw", "10.0.0.1")).andExpect(redirectedUrl("/login/error"));
		} finally {
			handler.setUseForward(true);
		}
	}

	@Test
	void eachConcurrentLoginFailureReachesItsOwnResponse() throws Exception {
		// The two latches force an interleaving: the first user's failure pauses inside the hook
		// until the second user's failure has fully run on the test thread.
		CountDownLatch kimInHook = new CountDownLatch(1);
		CountDownLatch leeDone = new CountDownLatch(1);
		// Records the response that getResponse returns inside each hook call, keyed by username.
		Map<String, HttpServletResponse> seen = new ConcurrentHashMap<>();
		LoginFailureHandler handler = new LoginFailureHandler() {
			@Override
			public Object onAuthenticationException(AuthenticationException e, String username) {
				if ("kim".equals(username)) {
					kimInHook.countDown();
					try {
						leeDone.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException interrupted) {
						throw new IllegalStateException(interrupted);
					}
				}
				// The returned username becomes the JSON body, so the first response should end up
				// holding that user's name as a quoted string.
				seen.put(username, getResponse());
				return username;
			}
		};
		// The hand-made handler gets the same injected collaborators as the configured bean.
		wac.getAutowireCapableBeanFactory().autowireBean(handler);
		MockHttpServletResponse kim = new MockHttpServletResponse();
		// A single worker thread runs the first failure, while the test thread runs the second one
		// in the middle of it.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			Future<?> first = pool.submit(() -> {
				handler.onAuthenticationFailure(failedLogin("kim"), kim, new InsufficientAuthenticationException("x"));
				return null;
			});
			// Waits until the first call is paused inside the hook before the second call starts.
			kimInHook.await(5, TimeUnit.SECONDS);
			handler.onAuthenticationFailure(failedLogin("lee"), new MockHttpServletResponse(), new InsufficientAuthenticationException("x"));
			leeDone.countDown();
			// Rethrows any exception from the first call, and bounds the wait with a
			// TimeoutException.
			first.get(5, TimeUnit.SECONDS);
		} finally {
			pool.shutdownNow();
		}
		// Although the second call ran in between, the first call still saw its own response and
		// wrote its body there.
		assertSame(kim, seen.get("kim"));
		assertEquals("\"kim\"", kim.getContentAsString());
	}

	/**
	 * The JSON Accept header makes the failure handler write the hook's return value as the body
	 * instead of forwarding.
	 */
	private static MockHttpServletRequest failedLogin(String username) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
		request.setParameter("username", username);
		request.addHeader("Accept", MediaType.APPLICATION_JSON_VALUE);
		return request;
	}

	@Test
	void badPasswordsCountUpAndDisableTheAccount() throws Exception {
		// Each wrong password adds one to pwd_err_cnt through the configured update query. The
		// third reaches the maximum of 3, and that same statement sets enabled to false.
		for (int i = 1; i <= 3; i++) {
			mvc.perform(login("bad", "wrong", "10.0.0.1").accept(MediaType.APPLICATION_JSON))
				.andExpect(jsonPath("$.resultCode").value("E4012"));
			assertEquals(i, jdbc.queryForObject("select pwd_err_cnt from users where username = 'bad'", Integer.class));
		}
		// Now even the right password fails, with the code the case table expects for the disabled
		// user.
		mvc.perform(login("bad", "pw", "10.0.0.1").accept(MediaType.APPLICATION_JSON))
			.andExpect(jsonPath("$.resultCode").value("E4014"));
	}

	@Test
	void loginSuccessRecordsTheClientAndRedirects() throws Exception {
		// A successful form login redirects to the default target and stores the remote address on
		// the SecurityUser principal.
		MvcResult result = mvc.perform(login("kim", "pw", "10.1.2.3")).andExpect(redirectedUrl("/home")).andReturn();
		SecurityContext context = (SecurityContext) result.getRequest().getSession().getAttribute("SPRING_SECURITY_CONTEXT");
		SecurityUser user = (SecurityUser) context.getAuthentication().getPrincipal();
		assertEquals("10.1.2.3", user.getClientIp());
		// The success handler's update query has set last_login for this user.
		assertNotNull(jdbc.queryForObject("select last_login from users where username = 'kim'", java.sql.Timestamp.class));

		// These two users log in successfully but leave warning codes W4016 and W4017 in the
		// session.
		assertEquals("W4016", loginCode(mvc.perform(login("old", "pw", "10.0.0.1")).andReturn().getRequest().getSession()));
		assertEquals("W4017", loginCode(mvc.perform(login("reset", "pw", "10.0.0.1")).andReturn().getRequest().getSession()));

		MockHttpSession session = new MockHttpSession();
		// Hitting a protected page first saves the request in this session, so the later login on
		// the same session redirects back to it as an absolute URL rather than to /home.
		mvc.perform(get("/secret/page").session(session).accept(MediaType.TEXT_HTML)).andExpect(redirectedUrl("/login"));
		mvc.perform(login("admin", "pw", "10.0.0.1").session(session)).andExpect(redirectedUrl("http://localhost/secret/page"));

		// A JSON login answers 200 and returns the target URL in data instead of redirecting.
		mvc.perform(login("admin", "pw", "10.0.0.1").accept(MediaType.APPLICATION_JSON))
			.andExpect(status().isOk())
			.andExpect(jsonPath("$.data").value("/home"));
	}

	@Test
	void aSecondLoginExpiresTheFirstSession() throws Exception {
		// Four sessions for the same admin account; with maximumSessions(1) each new login expires
		// the session before it.
		MockHttpSession[] sessions = { new MockHttpSession(), new MockHttpSession(), new MockHttpSession(), new MockHttpSession() };
		mvc.perform(login("admin", "pw", "10.0.0.0").session(sessions[0])).andExpect(redirectedUrl("/home"));
		mvc.perform(get("/home").session(sessions[0])).andExpect(status().isOk());
		mvc.perform(login("admin", "pw", "10.0.0.1").session(sessions[1])).andExpect(redirectedUrl("/home"));

		// The expired first session gets 403 JSON with E4032, and the message quotes the address
		// of the login that replaced it.
		mvc.perform(get("/home").session(sessions[0]).accept(MediaType.APPLICATION_JSON))
			.andExpect(status().isForbidden())
			.andExpect(jsonPath("$.resultCode").value("E4032"))
			.andExpect(jsonPath("$.resultMessage").value("You were logged out because the same account logged in from 10.0.0.1."));

		mvc.perform(login("admin", "pw", "10.0.0.2").session(sessions[2]));
		// An HTML request on an expired session is redirected to the expired URL and leaves the
		// code in the session.
		MvcResult page = mvc.perform(get("/home").session(sessions[1]).accept(MediaType.TEXT_HTML))
			.andExpect(redirectedUrl("/expired")).andReturn();
		assertEquals("E4032", loginCode(page.getRequest().getSession()));

		SimpleSessionInformationExpiredStrategy strategy = wac.getBean(SimpleSessionInformationExpiredStrategy.class);
		// With no expired URL the strategy answers the HTML request with 403 instead. The finally
		// block restores the shared bean for other tests.
		strategy.setExpiredUrl(null);
		try {
			mvc.perform(login("admin", "pw", "10.0.0.3").session(sessions[3]));
			mvc.perform(get("/home").session(sessions[2]).accept(MediaType.TEXT_HTML)).andExpect(status().isForbidden());
		} finally {
			strategy.setExpiredUrl("/expired");
		}
	}

	private static String basic(String username, String password) {
		// Builds a standard Basic header value: the Base64 of username, a colon and the password.
		return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
	}

	@Test
	void restBasicAuthWithANonce() throws Exception {
		// The user service is no bean, so the test reaches it through the handler and fills its
		// map directly.
		SecurityTestConfig.ApiHandler handler = wac.getBean(SecurityTestConfig.ApiHandler.class);
		SecurityTestConfig.ApiUserService service = (SecurityTestConfig.ApiUserService) handler.getUserService();
		// The array slots are plain password, secret key, nonce, use flag and expire flag, in
		// ApiUser's constructor order. "off" has use N and "old" has expire Y.
		service.users.put("app", new String[] { "plain", "secret", "n1", "Y", "N" });
		service.users.put("off", new String[] { "plain", "secret", "n1", "N", "N" });
		service.users.put("old", new String[] { "plain", "secret", "n1", "Y", "Y" });
		// The Basic password is the hash of plainPassword@nonce with the secret key, so it is
		// valid only while the stored nonce is n1.
		String hash = AuthEncUtil.hash("plain@n1", "secret");

		int before = handler.successes;
		MvcResult ok = mvc.perform(get("/api/data").header("Authorization", basic("app", hash)))
			.andExpect(status().isOk())
			.andReturn();
		// onSuccess runs once for the authenticated request.
		assertEquals(before + 1, handler.successes);
		// updateNonce replaced the stored nonce and sent the same value back in the nonce header.
		String nonce = ok.getResponse().getHeader("nonce");
		assertEquals(nonce, service.users.get("app")[2]);

		// the used nonce is gone, the new one works
		mvc.perform(get("/api/data").header("Authorization", basic("app", hash)))
			.andExpect(status().isUnauthorized())
			.andExpect(jsonPath("$.resultCode").value("E4010"));
		// A hash built over the newly issued nonce is accepted.
		mvc.perform(get("/api/data").header("Authorization", basic("app", AuthEncUtil.hash("plain@" + nonce, "secret"))))
			.andExpect(status().isOk());

		// An unknown user, a user with use N and a user with expire Y all get the same 401, E4010
		// and JSON content type as a stale nonce.
		for (String user : new String[] { "nobody", "off", "old" }) {
			mvc.perform(get("/api/data").header("Authorization", basic(user, hash)))
				.andExpect(status().isUnauthorized())
				.andExpect(header().string("Content-Type", "application/json;charset=UTF-8"))
				.andExpect(jsonPath("$.resultCode").value("E4010"));
		}
	}
}
