package kr.branezo.web.security.authentication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.branezo.web.constants.ResultCodeConst;
import kr.branezo.web.model.Response;
import kr.branezo.web.util.ResponseUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;

/**
 * 시큐리티 인증이 필요할 때 해당 요청을 로그인 페이지로 리다이렉션 시키는 기능을 제공하는 클래스.
 * 
 * @see org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint
 */
public class SimpleUrlAuthenticationEntryPoint
    implements AuthenticationEntryPoint {

  /**
   * 초기접속 시 시스템 로그인 페이지를 지정하기 위한 필드. default는 "/login"이다.
   */
  private String loginFormUrl = "/login";

  /**
   * Request를 인증페이지 url로 redirection 시키기 위한 필드.
   */
  private final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

  /**
   * response 생성을 위한 Util
   */
  @Autowired
  private ResponseUtil responseUtil;

  /**
   * 초기접속 시 시스템 로그인 페이지를 리턴하는 메소드.
   * 
   * @return 초기접속 시 시스템 로그인 페이지 url
   */
  public String getLoginFormUrl() {
    return loginFormUrl;
  }

  /**
   * 초기접속 시 시스템 로그인 페이지를 지정하는 메소드.
   * 
   * @param loginFormUrl
   *          초기접속 시 시스템 로그인 페이지 url
   */
  public void setLoginFormUrl(String loginFormUrl) {
    // Unlike the errorPage setters, this value is not checked for a leading '/'.
    this.loginFormUrl = loginFormUrl;
  }

  /**
   * 인증 진입점 처리 전에 호출되는 메소드. 리턴결과는 사용자에게 응답을 json타입의 소스로 전달되어진다.
   * 
   * @param request
   *          http 사용자 요청
   * @param response
   *          http 사용자 응답
   * @param authException
   *          org.springframework.security.core Exception
   * @return json 응답으로 전달할 객체. null이면 기본 응답을 사용한다.
   * @throws IOException
   *           입출력 예외
   * @throws ServletException
   *           서블릿 예외
   */
  public Object onEntryPoint(HttpServletRequest request,
                             HttpServletResponse response,
                             AuthenticationException authException)
      throws IOException, ServletException {
    return null;
  }

  /**
   * @see org.springframework.security.web.AuthenticationEntryPoint#commence
   *      (javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse,
   *      org.springframework.security.core.AuthenticationException)
   */
  @Override
  public void commence(HttpServletRequest request, HttpServletResponse response,
                       AuthenticationException authException)
      throws IOException, ServletException {
    // The hook runs before any check so a subclass can supply a JSON body or write to the response
    // itself. A committed response skips both branches below.
    Object res = onEntryPoint(request, response, authException);
    // Same Accept substring rule as the failure handlers, but JSON clients get 403 and
    // AUTHORITY_ERROR here rather than 401.
    if (!response.isCommitted() && StringUtils.indexOf(request.getHeader("Accept"),
        "application/json") != -1) { // json 리턴
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      if (res == null) {
        Response<Void> resp = responseUtil.getResponse(ResultCodeConst.AUTHORITY_ERROR);
        resp.setDetailMessage(authException.getMessage());
        responseUtil.writeJson(response, resp);
        return;
      }
      responseUtil.writeJson(response, res);
      return;
    }
    if (!response.isCommitted()) {
      // DefaultRedirectStrategy prepends the context path to a URL that is not absolute and passes
      // it through encodeRedirectURL before sending.
      String redirectUrl = responseUtil.generateUrl(request, loginFormUrl);
      redirectStrategy.sendRedirect(request, response, redirectUrl);
    }
  }
}
