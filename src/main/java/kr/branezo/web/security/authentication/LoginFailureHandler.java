package kr.branezo.web.security.authentication;

import javax.servlet.http.HttpServletRequest;

import kr.branezo.web.constants.ResultCodeConst;
import kr.branezo.web.util.ResponseUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;

/**
 * 로그인 실패시 이벤트를 처리하기 위한 클래스.
 * 
 * @see kr.branezo.web.security.authentication.DelegatingLoginFailureHandler
 */
public class LoginFailureHandler
    extends DelegatingLoginFailureHandler {

  /**
   * 사용자 패스워드 에러횟수를 증가시키기 위한 SQL 구문.
   */
  private String pwdErrCntUpdateQuery;

  /**
   * Resolves to the request being handled on the current thread, so this shared handler writes
   * into the right user's session.
   */
  @Autowired
  private HttpServletRequest request;

  @Autowired
  private ResponseUtil responseUtil;

  /**
   * 사용자 패스워드 에러횟수를 증가시키기 위한 SQL 구문을 리턴하는 메소드. 실질적으로 처리할 query문를
   * 사용하지 않을 경우 null로 지정가능
   * 
   * @return 에러횟수를 증가시키기 위한 SQL 구문
   */
  public String getPwdErrCntUpdateQuery() {
    return pwdErrCntUpdateQuery;
  }

  /**
   * 사용자 패스워드 에러횟수를 증가시키기 위한 SQL 구문을 지정하는 메소드
   * 
   * @param pwdErrCntUpdateQuery
   *          에러횟수를 증가시키기 위한 SQL 구문
   */
  public void setPwdErrCntUpdateQuery(String pwdErrCntUpdateQuery) {
    this.pwdErrCntUpdateQuery = pwdErrCntUpdateQuery;
  }

  /**
   * Bad Credential 예외가 발생할 경우 예외 처리를 하기 위한 메소드.<br/>
   * 지정된 SQL 구문을 최대 허용횟수와 사용자 id를 인자로 실행한다.
   * <p>
   * 구문의 예는 아래와 같다.
   * </p>
   * 
   * <pre>
   * {@code update users set pwd_err_cnt = (pwd_err_cnt + 1)
   *                  , enabled = (CASE WHEN (pwd_err_cnt + 1) >= ? THEN 'F' ELSE enabled END) // (패스워드 틀린 횟수 +1) >= 최대 패스워드 탈락횟수이면 사용자는 LOCK 대상이다.
   *  where username = ?
   * }
   * </pre>
   * 
   * @see kr.branezo.web.security.authentication.DelegatingLoginFailureHandler#onBadCredentialsException
   *      (org.springframework.security.authentication.BadCredentialsException,
   *      java.lang.String)
   */
  @Override
  public Object onBadCredentialsException(BadCredentialsException authenticationException,
                                          String username) {
    // A null or empty query skips the counter update entirely. This is how the update is turned
    // off.
    if (StringUtils.isNotEmpty(getPwdErrCntUpdateQuery())) {
      try {
        // Placeholder order is fixed: the first gets the maximum count, the second the username.
        // With the documented statement, a maximum of 5 and a stored count of 4, the count becomes
        // 5 and enabled is set to 'F'.
        getJdbcTemplate().update(getPwdErrCntUpdateQuery(),
            new Object[] { getMaxPwdErrCnt(), username });
      } catch (Exception e) {
        // Update errors are caught so the failure response is still produced. The error is only
        // printed to standard error.
        e.printStackTrace();
      }
    }
    // The session flag is for the page view. Returning null makes the base class send its default
    // JSON body to JSON clients.
    request.getSession().setAttribute("__login",
        responseUtil.getResponse(ResultCodeConst.BAD_CREDENTIAL_ERROR));
    return null;
  }

  /**
   * 계정이 잠긴(locked) 예외가 발생할 경우 예외 처리를 하기 위한 메소드.
   * 
   * @see kr.branezo.web.security.authentication.DelegatingLoginFailureHandler#onLockedException
   *      (org.springframework.security.authentication.LockedException,
   *      java.lang.String)
   */
  @Override
  public Object onLockedException(LockedException authenticationException,
                                  String username) {
    // Like the other status hooks, this only records the result code in the session and returns
    // null.
    request.getSession().setAttribute("__login",
        responseUtil.getResponse(ResultCodeConst.ACC_LOCKED_ERROR));
    return null;
  }

  /**
   * 계정이 사용불가(disabled) 예외가 발생할 경우 예외 처리를 하기 위한 메소드.
   * 
   * @see kr.branezo.web.security.authentication.DelegatingLoginFailureHandler#onDisabledException
   *      (org.springframework.security.authentication.DisabledException,
   *      java.lang.String)
   */
  @Override
  public Object onDisabledException(DisabledException authenticationException,
                                    String username) {
    request.getSession().setAttribute("__login",
        responseUtil.getResponse(ResultCodeConst.ACC_DISABLED_ERROR));
    return null;
  }

  /**
   * 계정이 만료된(expired) 예외가 발생할 경우 예외 처리를 하기 위한 메소드.
   * 
   * @see kr.branezo.web.security.authentication.DelegatingLoginFailureHandler#onAccountExpiredException
   *      (org.springframework.security.authentication.AccountExpiredException,
   *      java.lang.String)
   */
  @Override
  public Object onAccountExpiredException(AccountExpiredException authenticationException,
                                          String username) {
    request.getSession().setAttribute("__login",
        responseUtil.getResponse(ResultCodeConst.ACC_EXPIRED_ERROR));
    return null;
  }

  /**
   * 패스워드가 만료된(expired) 예외가 발생할 경우 예외 처리를 하기 위한 메소드.
   * 
   * @see kr.branezo.web.security.authentication.DelegatingLoginFailureHandler#onCredentialsExpiredException
   *      (org.springframework.security.authentication.CredentialsExpiredException,
   *      java.lang.String)
   */
  @Override
  public Object onCredentialsExpiredException(CredentialsExpiredException authenticationException,
                                              String username) {
    request.getSession().setAttribute("__login",
        responseUtil.getResponse(ResultCodeConst.PWD_EXPIRED_ERROR));
    return null;
  }

  /**
   * 인증 예외가 발생할 경우 예외 처리를 하기 위한 메소드.
   * 
   * @see kr.branezo.web.security.authentication.DelegatingLoginFailureHandler#onAuthenticationException
   *      (org.springframework.security.core.AuthenticationException,
   *      java.lang.String)
   */
  @Override
  public Object onAuthenticationException(AuthenticationException authenticationException,
                                          String username) {
    // Catch-all hook for any exception type not matched by the earlier branches.
    request.getSession().setAttribute("__login",
        responseUtil.getResponse(ResultCodeConst.AUTH_ERROR));
    return null;
  }
}
