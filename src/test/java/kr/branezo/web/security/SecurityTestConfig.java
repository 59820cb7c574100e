package kr.branezo.web.security;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import kr.branezo.web.TestSupport;
import kr.branezo.web.model.env.Profile;
import kr.branezo.web.security.access.SimpleUrlAccessDeniedHandler;
import kr.branezo.web.security.authentication.LoginFailureHandler;
import kr.branezo.web.security.authentication.LoginSuccessHandler;
import kr.branezo.web.security.authentication.SimpleUrlAuthenticationEntryPoint;
import kr.branezo.web.security.core.userdetails.SecurityUser;
import kr.branezo.web.security.restful.RestAuthenticationFilter;
import kr.branezo.web.security.restful.RestAuthenticationHandler;
import kr.branezo.web.security.restful.RestUserDetails;
import kr.branezo.web.security.restful.RestUserDetailsService;
import kr.branezo.web.security.session.SimpleSessionInformationExpiredStrategy;
import kr.branezo.web.util.ClientUtil;
import kr.branezo.web.util.ResponseUtil;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * An application's security setup: form login with the library's handlers and one session per
 * user, and REST Basic auth with a nonce under /api. The users, their UserDetailsService and the
 * REST user service are the application's own.
 */
@Configuration
@EnableWebMvc
@EnableWebSecurity
@Import({ Profile.class, ResponseUtil.class, ClientUtil.class, SecurityTestConfig.Pages.class })
public class SecurityTestConfig {

	// One handler answers "ok" for every protected path, so a 200 means the chain let the request
	// through.
	@RestController
	static class Pages {
		@GetMapping({ "/home", "/secret/page", "/admin/page", "/api/data" })
		String page() {
			return "ok";
		}
	}

	/** The application's REST user: a plain password and a secret key per user. */
	static class ApiUser extends RestUserDetails {
		private static final long serialVersionUID = 1L;
		private final String username;
		private final String plainPassword;

		/**
		 * Arguments arrive in the order of ApiUserService's array slots, and every REST user gets
		 * ROLE_API only.
		 */
		ApiUser(String username, String plainPassword, String secretKey, String nonce, String useYn, String expireYn) {
			this.username = username;
			this.plainPassword = plainPassword;
			setSecretKey(secretKey);
			setNonce(nonce);
			setUseYn(useYn);
			setExpireYn(expireYn);
			setAuthorities(Collections.singletonList(new org.springframework.security.core.authority.SimpleGrantedAuthority("ROLE_API")));
		}

		@Override
		public String getUsername() {
			return username;
		}

		@Override
		public String getPlainPassword() {
			return plainPassword;
		}
	}

	/** Keeps each REST user's current nonce and hands out a new one after every success. */
	static class ApiUserService implements RestUserDetailsService {
		/**
		 * Maps each username to plain password, secret key, nonce, use flag and expire flag. Tests
		 * fill it directly, and the nonce slot is overwritten in place.
		 */
		final Map<String, String[]> users = new ConcurrentHashMap<>();

		@Override
		public RestUserDetails loadUserByUsername(String username) {
			String[] u = users.get(username);
			if (u == null) {
				throw new UsernameNotFoundException(username);
			}
			return new ApiUser(username, u[0], u[1], u[2], u[3], u[4]);
		}

		@Override
		public String updateKey(HttpServletResponse response, RestUserDetails userDetail) {
			// Returns the stored secret key unchanged, so the key never rotates in these tests.
			return users.get(userDetail.getUsername())[1];
		}

		@Override
		public void updateNonce(HttpServletResponse response, RestUserDetails userDetail) {
			// Writing the new nonce into the shared array makes the next loadUserByUsername see
			// it, so the previous nonce stops working. The client learns the new value from the
			// nonce header.
			String nonce = UUID.randomUUID().toString();
			users.get(userDetail.getUsername())[2] = nonce;
			response.setHeader(HEADER_NONCE, nonce);
		}
	}

	/** Counts onSuccess calls. */
	static class ApiHandler extends RestAuthenticationHandler {
		/**
		 * Read by the tests before and after a single request.
		 */
		int successes;

		ApiHandler(RestUserDetailsService service) {
			super(service);
		}

		@Override
		public void onSuccess(javax.servlet.http.HttpServletRequest request, HttpServletResponse response, RestUserDetails userDetail) {
			// Only counts; the parent's onSuccess is not called.
			successes++;
		}
	}

	@Bean
	MessageSourceAccessor messageSourceAccessor() {
		return TestSupport.messageSourceAccessor();
	}

	@Bean
	DataSource dataSource() {
		// Seeded from security/users.sql once when the context starts; rows changed by one test
		// remain for later tests.
		return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).setName("security")
			.addScript("security/users.sql").build();
	}

	@Bean
	UserDetailsService userDetailsService(DataSource dataSource) {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// "boom" stands in for a broken store by throwing an exception that is not an
		// AuthenticationException; every other name is looked up in the users table.
		return username -> {
			if ("boom".equals(username)) {
				throw new IllegalStateException("user store down");
			}
			return jdbc.query("select * from users where username = ?", rs -> {
				// Only the first row is read, and a missing row throws UsernameNotFoundException,
				// which the tests expect to get the same code as a wrong password.
				if (!rs.next()) {
					throw new UsernameNotFoundException(username);
				}
				// The status flags come straight from the row, so each test user's row decides
				// which check fails: disabled, expired, credentials expired or locked.
				SecurityUser user = new SecurityUser(username, rs.getString("password"), rs.getBoolean("enabled"),
						rs.getBoolean("account_non_expired"), rs.getBoolean("credentials_non_expired"),
						rs.getBoolean("account_non_locked"), AuthorityUtils.createAuthorityList(rs.getString("role")));
				user.setUserId(username);
				user.setPwdExpiredYn(rs.getString("pwd_expired_yn"));
				user.setPwdForceYn(rs.getString("pwd_force_yn"));
				return user;
			}, username);
		};
	}

	/** DelegatingLoginFailureHandler reads the username parameter name from this bean. */
	@Bean
	UsernamePasswordAuthenticationFilter usernamePasswordAuthenticationFilter() {
		// The authentication manager just returns its input. The bean is kept for its username
		// parameter name and is not added to any chain here.
		return new UsernamePasswordAuthenticationFilter(authentication -> authentication);
	}

	@Bean
	SessionRegistry sessionRegistry() {
		// The registry that maximumSessions(1) consults to find and expire a user's earlier
		// session.
		return new SessionRegistryImpl();
	}

	@Bean
	LoginFailureHandler loginFailureHandler(DataSource dataSource) {
		LoginFailureHandler handler = new LoginFailureHandler();
		handler.setDataSource(dataSource);
		// With a maximum of 3, the CASE in the update disables the account in the same statement
		// that counts: a count of 2 becomes 3, 3 >= 3, so enabled turns false.
		handler.setMaxPwdErrCnt(3);
		handler.setPwdErrCntUpdateQuery("update users set pwd_err_cnt = (pwd_err_cnt + 1), "
				+ "enabled = (CASE WHEN (pwd_err_cnt + 1) >= ? THEN false ELSE enabled END) where username = ?");
		handler.setErrorPage("/login/error");
		return handler;
	}

	@Bean
	LoginSuccessHandler loginSuccessHandler(DataSource dataSource) {
		LoginSuccessHandler handler = new LoginSuccessHandler();
		handler.setDataSource(dataSource);
		// Runs on each successful login; a test checks afterwards that last_login is no longer
		// null.
		handler.setLastLoginUpdateByUsernameQuery("update users set last_login = current_timestamp where username = ?");
		handler.setDefaultTargetUrl("/home");
		return handler;
	}

	@Bean
	SimpleUrlAuthenticationEntryPoint entryPoint() {
		SimpleUrlAuthenticationEntryPoint entryPoint = new SimpleUrlAuthenticationEntryPoint();
		// HTML requests without authentication are redirected here, and JSON requests get 403
		// instead.
		entryPoint.setLoginFormUrl("/login");
		return entryPoint;
	}

	@Bean
	SimpleUrlAccessDeniedHandler accessDeniedHandler() {
		SimpleUrlAccessDeniedHandler handler = new SimpleUrlAccessDeniedHandler();
		// HTML denials forward to this page with a 403 status.
		handler.setErrorPage("/denied");
		return handler;
	}

	@Bean
	SimpleSessionInformationExpiredStrategy expiredStrategy() {
		SimpleSessionInformationExpiredStrategy strategy = new SimpleSessionInformationExpiredStrategy();
		// HTML requests on an expired session are redirected here; a test clears the URL
		// temporarily and then sets it back.
		strategy.setExpiredUrl("/expired");
		return strategy;
	}

	/** Its user service is no bean, so the form login keeps the one UserDetailsService bean. */
	@Bean
	ApiHandler apiHandler() {
		return new ApiHandler(new ApiUserService());
	}

	/** A handler without an error page, for a chain with CSRF on. */
	@Bean
	SimpleUrlAccessDeniedHandler plainDeniedHandler() {
		return new SimpleUrlAccessDeniedHandler();
	}

	@Bean
	@Order(0)
	SecurityFilterChain form(HttpSecurity http) throws Exception {
		http.antMatcher("/form/**").authorizeRequests().anyRequest().permitAll().and()
			.exceptionHandling().accessDeniedHandler(plainDeniedHandler());
		return http.build();
	}

	@Bean
	@Order(1)
	SecurityFilterChain api(HttpSecurity http, ApiHandler handler) throws Exception {
		// NoOpPasswordEncoder compares the password as given, without hashing.
		DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
		provider.setUserDetailsService(handler.getUserService());
		provider.setPasswordEncoder(NoOpPasswordEncoder.getInstance());
		http.antMatcher("/api/**")
			.addFilterAt(new RestAuthenticationFilter(new ProviderManager(provider), handler), BasicAuthenticationFilter.class)
			.authorizeRequests().anyRequest().authenticated().and()
			.exceptionHandling().authenticationEntryPoint(handler).and()
			.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
			.csrf().disable();
		return http.build();
	}

	@Bean
	@Order(2)
	SecurityFilterChain web(HttpSecurity http, LoginSuccessHandler success, LoginFailureHandler failure) throws Exception {
		http.authorizeRequests()
				.antMatchers("/login/**", "/denied", "/expired").permitAll()
				.antMatchers("/admin/**").hasRole("ADMIN")
				.anyRequest().authenticated().and()
			.formLogin().loginProcessingUrl("/login").successHandler(success).failureHandler(failure).and()
			.exceptionHandling().authenticationEntryPoint(entryPoint()).accessDeniedHandler(accessDeniedHandler()).and()
			.sessionManagement().maximumSessions(1).sessionRegistry(sessionRegistry()).expiredSessionStrategy(expiredStrategy()).and().and()
			.csrf().disable();
		return http.build();
	}
}
