package kr.branezo.web.security.authentication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import kr.branezo.web.constants.ResultCodeConst;
import kr.branezo.web.model.Response;
import kr.branezo.web.util.ResponseUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.WebAttributes;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * 로그인 실패의 이벤트를 처리하기 위한 추상 클래스.
 */
public abstract class DelegatingLoginFailureHandler
    implements AuthenticationFailureHandler {

  /**
   * JDBC 접근 템플릿.
   */
  private JdbcTemplate jdbcTemplate;

  /**
   * 사용자 패스워드 에러 허용 최대 횟수를 표기하는 필드. default값은 -1이다.
   */
  private int maxPwdErrCnt = -1;

  /**
   * 로그인 실패시 해당 정보를 활용할 수 있는 페이지 url을 담고있는 필드.
   */
  private String errorPage;

  /**
   * 예외에 따른 해당 액션 후 이동할 페이지 forwarding 유무 플래그. default는 true이다.
   */
  private boolean useForward = true;

  /**
   * Holds the response of the failure being handled on the current thread, so concurrent requests
   * sharing this instance each see their own.
   */
  private final ThreadLocal<HttpServletResponse> response = new ThreadLocal<>();

  /**
   * 아이디&패스워드 기반 인증 필터 클래스. 아이디&패스워드 기반 인증 필터 클래스는 클라이언트로 부터 입력 받은
   * ID/Password를 인증 담당 클래스인 AuthenticationProvider로 전달하는 역할을 담당한다.<br/>
   * 아래의 Spring Bean이 설정되어 있어야 한다.<br/>
   * 
   * <pre>
   * {@code 
   * <bean id="usernamePasswordAuthenticationFilter"
   *   class="org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter" />
   * }
   * </pre>
   */
  @Autowired
  private UsernamePasswordAuthenticationFilter usernamePasswordAuthenticationFilter;

  @Autowired
  private ResponseUtil responseUtil;

  /**
   * JDBC 접근 템플릿을 리턴하는 메소드.
   * 
   * @return JDBC 접근 템플릿
   */
  public JdbcTemplate getJdbcTemplate() {
    return jdbcTemplate;
  }

  /**
   * JDBC 접근 데이터 소스를 설정하고 이를 근거로 JDBC 접근 템플릿을 설정한다.
   * 
   * @param dataSource
   *          접근 데이터 소스
   */
  public final void setDataSource(DataSource dataSource) {
    // A new template is built only when none exists or a different data source is given. Calling
    // again with the same source keeps the current template. The method is final so subclasses
    // cannot bypass this.
    if ((jdbcTemplate == null) || (dataSource != jdbcTemplate.getDataSource())) {
      jdbcTemplate = new JdbcTemplate(dataSource);
    }
  }

  /**
   * 사용자 패스워드 에러 누적 횟수의 허용 값을 리턴하는 메소드.
   *
   * @return 사용자 패스워드 에러 누적 횟수의 허용 값
   */
  public int getMaxPwdErrCnt() {
    return maxPwdErrCnt;
  }

  /**
   * 사용자 패스워드 에러 회수의 최대 허용치를 설정하는 메소드.
   * 
   * @param maxPwErrCnt
   *          사용자 패스워드 에러 허용 최대 횟수
   */
  public void setMaxPwdErrCnt(int maxPwErrCnt) {
    this.maxPwdErrCnt = maxPwErrCnt;
  }

  /**
   * 로그인 실패시 그 실패한 url정보를 가지고 예외처리를 할 수 있는 페이지 url을 리턴하는 메소드.
   * 
   * @return 예외처리 페이지 url
   */
  public String getErrorPage() {
    return errorPage;
  }

  /**
   * 로그인 실패시 그 실패한 url정보를 가지고 예외처리를 할 수 있는 페이지 url을 설정하는 메소드.
   * 
   * @param errorPage
   *          예외처리 페이지 url
   */
  public void setErrorPage(String errorPage) {
    if ((errorPage != null) && !errorPage.startsWith("/")) {
      throw new IllegalArgumentException("errorPage must begin with '/'");
    }
    this.errorPage = errorPage;
  }

  /**
   * 예외에 따른 해당 액션 후 이동할 페이지 forwarding 처리 여부를 리턴하는 메소드.
   * 
   * @return forwarding 유무 플래그
   */
  public boolean isUseForward() {
    return useForward;
  }

  /**
   * 예외에 따른 해당 액션 후 이동할 페이지 forwarding 처리 여부를 설정하는 메소드.
   * 
   * @param useForward
   *          forwarding 유무 플래그
   */
  public void setUseForward(boolean useForward) {
    this.useForward = useForward;
  }

  public HttpServletResponse getResponse() {
    return response.get();
  }

  public void setResponse(HttpServletResponse response) {
    this.response.set(response);
  }

  /**
   * Spring Security 프레임웍의 로그인 실패를 가로채는 Handler. 예외 유형에 따라 해당 처리 메소드를
   * 호출한 뒤, json 요청이면 결과를 json으로 응답하고 그 외에는 에러 페이지로 forward 또는
   * redirect 한다.
   * 
   * @see org.springframework.security.web.authentication.AuthenticationFailureHandler#onAuthenticationFailure(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse,
   *      org.springframework.security.core.AuthenticationException)
   */
  @Override
  public void onAuthenticationFailure(HttpServletRequest request,
                                      HttpServletResponse response,
                                      AuthenticationException authenticationException)
      throws IOException, ServletException {
    // Stored before the hooks run, so a subclass can reach the response through getResponse while
    // handling the failure.
    this.response.set(response);
    Object res = null;
    ResultCodeConst code;

    // Reads the username under the parameter name configured on the login filter, so renaming it
    // there needs no change here. The value is null when the request lacks the parameter, and the
    // hooks receive it as is.
    String usernameParameter =
        this.usernamePasswordAuthenticationFilter.getUsernameParameter();
    String username = request.getParameter(usernameParameter);

    // Each branch fixes the result code for the default JSON body and calls its own hook. Any
    // AuthenticationException not matched here falls to AUTH_ERROR and onAuthenticationException.
    if (authenticationException instanceof BadCredentialsException) {
      code = ResultCodeConst.BAD_CREDENTIAL_ERROR;
      res = onBadCredentialsException((BadCredentialsException) authenticationException,
          username);
    } else if (authenticationException instanceof LockedException) {
      code = ResultCodeConst.ACC_LOCKED_ERROR;
      res = onLockedException((LockedException) authenticationException, username);
    } else if (authenticationException instanceof DisabledException) {
      code = ResultCodeConst.ACC_DISABLED_ERROR;
      res = onDisabledException((DisabledException) authenticationException, username);
    } else if (authenticationException instanceof AccountExpiredException) {
      code = ResultCodeConst.ACC_EXPIRED_ERROR;
      res = onAccountExpiredException((AccountExpiredException) authenticationException,
          username);
    } else if (authenticationException instanceof CredentialsExpiredException) {
      code = ResultCodeConst.PWD_EXPIRED_ERROR;
      res = onCredentialsExpiredException(
          (CredentialsExpiredException) authenticationException, username);
    } else {
      code = ResultCodeConst.AUTH_ERROR;
      res = onAuthenticationException(authenticationException, username);
    }
    // Uses the same Accept substring rule as the other handlers. JSON clients get 401, plus either
    // the hook result or the default body.
    if (!response.isCommitted()
        && StringUtils.indexOf(request.getHeader("Accept"), "application/json")
        != -1) { // json 리턴
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      // A null hook result means the default body: the code chosen above and the exception message
      // as detail.
      if (res == null) {
        Response<Void> resp = responseUtil.getResponse(code);
        resp.setDetailMessage(authenticationException.getMessage());
        responseUtil.writeJson(response, resp);
        return;
      }
      responseUtil.writeJson(response, res);
      return;
    }

    // Skipped when the response is already committed, for example by a hook, since forward or
    // sendRedirect on a committed response throws IllegalStateException.
    if (!response.isCommitted()) {
      if (useForward) {
        // The exception is exposed under Spring Security's standard attribute only when
        // forwarding. A redirect starts a new request, so request attributes would not carry over.
        request.setAttribute(WebAttributes.AUTHENTICATION_EXCEPTION,
            authenticationException);
        request.getRequestDispatcher(responseUtil.generateUrl(request, errorPage))
            .forward(request, response);
      } else {
        // The browser issues a new request to the error page, so only session data such as the
        // "__login" flag reaches it.
        response.sendRedirect(responseUtil.generateUrl(request, errorPage));
      }
    }
  }

  /**
   * Bad Credential 예외가 발생할 경우 예외 처리를 할 수 있는 메소드.
   * 
   * @param authenticationException
   *          BadCredentialsException 인증 실패 예외
   * @param username
   *          사용자 id
   * @return 리턴결과는 사용자에게 응답을 json타입의 소스로 전달되어진다.
   */
  public abstract Object onBadCredentialsException(BadCredentialsException authenticationException,
                                                  String username);

  /**
   * 계정이 잠긴(locked) 예외가 발생할 경우 예외 처리를 할 수 있는 메소드.
   * 
   * @param authenticationException
   *          LockedException 인증 실패 예외
   * @param username
   *          사용자 id
   * @return 리턴결과는 사용자에게 응답을 json타입의 소스로 전달되어진다.
   */
  public abstract Object onLockedException(LockedException authenticationException,
                                           String username);

  /**
   * 계정이 사용불가(disabled) 예외가 발생할 경우 예외 처리를 할 수 있는 메소드.
   * 
   * @param authenticationException
   *          DisabledException 인증 실패 예외
   * @param username
   *          사용자 id
   * @return 리턴결과는 사용자에게 응답을 json타입의 소스로 전달되어진다.
   */
  public abstract Object onDisabledException(DisabledException authenticationException,
                                             String username);

  /**
   * 계정이 만료된(expired) 예외가 발생할 경우 예외 처리를 할 수 있는 메소드.
   * 
   * @param authenticationException
   *          AccountExpiredException 인증 실패 예외
   * @param username
   *          사용자 id
   * @return 리턴결과는 사용자에게 응답을 json타입의 소스로 전달되어진다.
   */
  public abstract Object onAccountExpiredException(AccountExpiredException authenticationException,
                                                   String username);

  /**
   * 패스워드가 만료된(expired) 예외가 발생할 경우 예외 처리를 할 수 있는 메소드.
   * 
   * @param authenticationException
   *          CredentialsExpiredException 인증 실패 예외
   * @param username
   *          사용자 id
   * @return 리턴결과는 사용자에게 응답을 json타입의 소스로 전달되어진다.
   */
  public abstract Object onCredentialsExpiredException(CredentialsExpiredException authenticationException,
                                                      String username);

  /**
   * 인증 예외가 발생할 경우 예외 처리를 할 수 있는 메소드.
   * 
   * @param authenticationException
   *          AuthenticationException 인증 실패 예외
   * @param username
   *          사용자 id
   * @return 리턴결과는 사용자에게 응답을 json타입의 소스로 전달되어진다.
   */
  public abstract Object onAuthenticationException(AuthenticationException authenticationException,
                                                  String username);
}
