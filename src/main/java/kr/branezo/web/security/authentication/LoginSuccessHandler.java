package kr.branezo.web.security.authentication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kr.branezo.web.constants.ResultCodeConst;
import kr.branezo.web.security.core.userdetails.SecurityUser;
import kr.branezo.web.util.ClientUtil;
import kr.branezo.web.util.ResponseUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;

/**
 * 로그인 성공시 이벤트를 처리하기 위한 클래스.
 */
public class LoginSuccessHandler
    extends SavedRequestAwareLoginSuccessHandler {

  @Autowired
  private ClientUtil clientUtil;

  @Autowired
  private ResponseUtil responseUtil;

  /**
   * 사용자 최종 로그인 성공시 일시를 갱신하기 위한 SQL 구문.
   */
  private String lastLoginUpdateByUsernameQuery;

  /**
   * 사용자 최종 로그인 성공시 일시를 갱신하기 위한 SQL 구문을 리턴하는 메소드.
   * 
   * @return 최종 로그인 성공시 일시를 갱신하기 위한 SQL 구문
   */
  public String getLastLoginUpdateByUsernameQuery() {
    return lastLoginUpdateByUsernameQuery;
  }

  /**
   * 사용자 최종 로그인 성공시 일시를 갱신하기 위한 SQL 구문을 지정하는 메소드.
   * 
   * @param lastLoginUpdateByUsernameQuery
   *          최종 로그인 성공시 일시를 갱신하기 위한 SQL 구문
   */
  public void setLastLoginUpdateByUsernameQuery(String lastLoginUpdateByUsernameQuery) {
    this.lastLoginUpdateByUsernameQuery = lastLoginUpdateByUsernameQuery;
  }

  /**
   * 로그인 성공시 이벤트 처리를 하기 위한 메소드
   * 
   * @see kr.branezo.web.security.authentication.SavedRequestAwareLoginSuccessHandler#onLoginSuccess
   *      (javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse,
   *      org.springframework.security.core.Authentication, java.lang.String)
   */
  @Override
  public Object onLoginSuccess(HttpServletRequest request,
                               HttpServletResponse response,
                               Authentication authentication,
                               String targetUrl)
      throws ServletException, IOException {
    HttpSession session = request.getSession();
    // The cast requires the principal to be a SecurityUser. Any other principal type throws
    // ClassCastException here.
    SecurityUser su = (SecurityUser) authentication.getPrincipal();
    su.setClientIp(clientUtil.getRemoteAddr());
    if (StringUtils.isNotEmpty(getLastLoginUpdateByUsernameQuery())) {
      // Only the user id is bound, so the statement must have exactly one placeholder. Unlike the
      // failure path, database errors here are not caught and propagate to the caller.
      getJdbcTemplate().update(getLastLoginUpdateByUsernameQuery(),
          new Object[] { su.getUserId() });
    }
    // The expired-password check comes first, so when both flags are "Y" only PWD_EXPIRED_WARN is
    // stored. When neither is "Y", this method sets no attribute.
    if ("Y".equals(su.getPwdExpiredYn())) { // 패스워드 만료일자 경과
      session.setAttribute("__login",
          responseUtil.getResponse(ResultCodeConst.PWD_EXPIRED_WARN));
    } else if ("Y".equals(su.getPwdForceYn())) { // 초기화 후 패스워드 미변경
      session.setAttribute("__login",
          responseUtil.getResponse(ResultCodeConst.PWD_INIT_WARN));
    }
    return null;
  }
}
