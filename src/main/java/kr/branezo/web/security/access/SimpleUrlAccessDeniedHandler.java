package kr.branezo.web.security.access;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.branezo.web.constants.ResultCodeConst;
import kr.branezo.web.model.Response;
import kr.branezo.web.util.ResponseUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.WebAttributes;
import org.springframework.security.web.access.AccessDeniedHandler;

/**
 * 인가(access) 처리중 미통과시 사용자에게 응답을 전달하는 기능을 제공하는 클래스.
 */
public class SimpleUrlAccessDeniedHandler implements AccessDeniedHandler {

  /**
   * 미통과시 처리를 위한 에러 페이지를 담고 있는 필드. default는 null이다.
   */
  private String errorPage;

  /**
   * access-denied-handler의 class를 세팅할 경우 지정할 수 있는 결과 메시지.
   */
  private String resultMessage;

  /**
   * response 생성을 위한 Util
   */
  @Autowired
  private ResponseUtil responseUtil;

  /**
   * 미통과시 처리를 위한 에러 페이지를 리턴하는 메소드.
   * 
   * @return 에러 페이지 명
   */
  public String getErrorPage() {
    return errorPage;
  }

  /**
   * 미통과시 처리를 위한 에러 페이지를 설정하는 메소드.
   * 
   * @param errorPage
   *          에러 페이지 명
   */
  public void setErrorPage(String errorPage) {
    // A null value is allowed and leaves no forward target, which sends handle into the redirect
    // branch. Any other value must start with '/'.
    if (errorPage != null && !errorPage.startsWith("/")) {
      throw new IllegalArgumentException("errorPage must begin with '/'");
    }
    this.errorPage = errorPage;
  }

  /**
   * access-denied-handler의 class를 세팅할 경우 지정한 결과 메시지를 반환한다.
   * 
   * @return String
   */
  public String getResultMessage() {
    return resultMessage;
  }

  /**
   * access-denied-handler의 class를 세팅할 경우 지정할 결과 메시지.
   * 
   * @param resultMessage
   *          String
   */
  public void setResultMessage(String resultMessage) {
    this.resultMessage = resultMessage;
  }

  /**
   * 권한이 없을 경우 이를 처리하는 메서드.HttpServletReqeust.getRequestDispatcher를 이용해서 지정된
   * 에러페이지로 forward처리한다.
   * 
   * @see org.springframework.security.web.access.AccessDeniedHandler#handle
   *      (javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse,
   *      org.springframework.security.access.AccessDeniedException)
   */
  public void handle(HttpServletRequest request, HttpServletResponse response,
                     AccessDeniedException accessDeniedException)
      throws IOException, ServletException {
    // The hook runs before any check so a subclass can build its own body or write to the response
    // itself. If it commits the response, both branches below are skipped.
    Object res = onAccessDenied(request, response, accessDeniedException);
    // StringUtils.indexOf returns -1 for a missing Accept header, so such requests take the page
    // path. This is a substring test, so "application/json;charset=UTF-8" or a list containing it
    // also selects JSON.
    if (!response.isCommitted() && StringUtils.indexOf(request.getHeader("Accept"), "application/json") != -1) { // json
                                                                                                                  // 리턴
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      // A null hook result selects the default AUTHORITY_ERROR body, with the exception message as
      // detail.
      if (res == null) {
        Response<Void> resp = responseUtil.getResponse(ResultCodeConst.AUTHORITY_ERROR);
        resp.setDetailMessage(accessDeniedException.getMessage());
        responseUtil.writeJson(response, resp);
        return;
      }
      responseUtil.writeJson(response, res);
      return;
    }
    if (!response.isCommitted()) {
      // Set on every non-JSON denial before the forward/redirect choice, so whichever page is
      // shown can read the result code from the session.
      request.getSession().setAttribute("__login",
          responseUtil.getResponse(ResultCodeConst.AUTHORITY_ERROR));
      if (errorPage != null) {
        // Put exception into request scope (perhaps of use to a view)
        request.setAttribute(WebAttributes.ACCESS_DENIED_403, accessDeniedException);

        // Set the 403 status code.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);

        // forward to error page.
        RequestDispatcher dispatcher = request.getRequestDispatcher(
            responseUtil.generateUrl(request, errorPage));
        // The 403 status and request attribute must be set before forwarding, because the forward
        // target renders the response.
        dispatcher.forward(request, response);
      } else {
        // sendRedirect below replaces this 403 with a redirect status. The 403 remains only when
        // no redirect is sent, as for a request denied before it has a principal.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        Authentication auth = (Authentication) request.getUserPrincipal();
        if (auth != null && auth.getAuthorities() != null) {
          response.sendRedirect("/");
        }
      }
    }
  }

  /**
   * 리턴값은 사용자에게 응답을 json타입의 소스로 전달되어진다.
   * 
   * @param request
   *          http 사용자 요청
   * @param response
   *          http 사용자 응답
   * @param accessDeniedException
   *          권한 미충족 예외
   * @return json 응답으로 전달할 객체. null이면 기본 응답을 사용한다.
   * @throws IOException
   *           입출력 예외
   * @throws ServletException
   *           서블릿 예외
   */
  public Object onAccessDenied(HttpServletRequest request, HttpServletResponse response,
                               AccessDeniedException accessDeniedException)
      throws IOException, ServletException {
    return null;
  }

}
