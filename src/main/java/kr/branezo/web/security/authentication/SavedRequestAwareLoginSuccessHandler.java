/*
 * Base for login success handling. It picks a target url: the request saved before login, or
 * defaultTargetUrl passed through ResponseUtil.generateUrl. It lets the subclass run
 * onLoginSuccess with that url, then clears the saved request and any stored authentication error.
 * Last, it answers with JSON when the Accept header names application/json, or with a redirect
 * otherwise. A hook that commits the response ends handling early. The JdbcTemplate is only held
 * for subclasses and is built from setDataSource.
 */
package kr.branezo.web.security.authentication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import kr.branezo.web.model.Response;
import kr.branezo.web.util.ResponseUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.WebAttributes;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;

/**
 * 로그인 성공의 이벤트를 처리하기 위한 추상 클래스. 로그인 전에 요청했던 페이지가 저장되어 있으면 그
 * 페이지로, 아니면 기본 페이지로 보낸다.
 */
public abstract class SavedRequestAwareLoginSuccessHandler
    implements AuthenticationSuccessHandler {

  /**
   * JDBC 접근 템플릿.
   */
  private JdbcTemplate jdbcTemplate;

  /**
   * 저장된 요청이 없을 때 이동할 페이지 url. default는 "/"이다.
   */
  private String defaultTargetUrl = "/";

  /**
   * 인증 전에 저장된 요청을 찾기 위한 필드.
   */
  private final RequestCache requestCache = new HttpSessionRequestCache();

  /**
   * Both the cache and the strategy hold no per-request state; the cache keeps saved requests in
   * each user's session.
   */
  private final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

  /**
   * Field injection only: the handler has to be a Spring bean, or this stays null and both the
   * default-url branch and the JSON answer throw NullPointerException.
   */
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
    // Passing the same DataSource again keeps the existing template; a different one replaces it.
    if ((jdbcTemplate == null) || (dataSource != jdbcTemplate.getDataSource())) {
      jdbcTemplate = new JdbcTemplate(dataSource);
    }
  }

  public String getDefaultTargetUrl() {
    return defaultTargetUrl;
  }

  public void setDefaultTargetUrl(String defaultTargetUrl) {
    this.defaultTargetUrl = defaultTargetUrl;
  }

  /**
   * Spring Security 프레임웍의 로그인 성공을 가로채는 Handler. onLoginSuccess를 호출한 뒤, json
   * 요청이면 그 결과를 json으로 응답하고 그 외에는 대상 페이지로 redirect 한다.
   */
  @Override
  public void onAuthenticationSuccess(HttpServletRequest request,
                                      HttpServletResponse response,
                                      Authentication authentication)
      throws IOException, ServletException {
    // Read before the hook so the hook receives the url, and removed only after it, so
    // onLoginSuccess can still find the saved request through the cache.
    SavedRequest savedRequest = requestCache.getRequest(request, response);
    String targetUrl = savedRequest != null ? savedRequest.getRedirectUrl()
        : responseUtil.generateUrl(request, defaultTargetUrl);

    // The hook's return value becomes the JSON body and is ignored on the redirect path.
    Object res = onLoginSuccess(request, response, authentication, targetUrl);

    // Left in the session, the saved request would send a later login in the same session to this
    // url again.
    requestCache.removeRequest(request, response);
    // getSession(false) avoids creating a session just to clear an attribute.
    HttpSession session = request.getSession(false);
    if (session != null) {
      // Removes the failure stored by an earlier failed attempt, so it does not show after this
      // successful login.
      session.removeAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
    }
    // A hook that commits the response has answered the request itself.
    if (response.isCommitted()) {
      return;
    }
    // StringUtils.indexOf returns -1 for a missing header, which leads to a redirect; any Accept
    // value containing application/json, such as "text/html, application/json", gets JSON.
    if (StringUtils.indexOf(request.getHeader("Accept"), "application/json") != -1) { // json 리턴
      // A null hook result gives a Response whose data is the target url.
      if (res == null) {
        Response<String> resp = new Response<String>();
        resp.setData(targetUrl);
        res = resp;
      }
      responseUtil.writeJson(response, res);
      return;
    }
    redirectStrategy.sendRedirect(request, response, targetUrl);
  }

  /**
   * 로그인 성공시 처리를 할 수 있는 메소드.
   * 
   * @param request
   *          http 사용자 요청
   * @param response
   *          http 사용자 응답
   * @param authentication
   *          인증 정보
   * @param targetUrl
   *          이동할 페이지 url
   * @return 리턴결과는 사용자에게 응답을 json타입의 소스로 전달되어진다.
   */
  public abstract Object onLoginSuccess(HttpServletRequest request,
                                        HttpServletResponse response,
                                        Authentication authentication,
                                        String targetUrl)
      throws ServletException, IOException;
}
