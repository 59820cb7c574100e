/*
 * Catches exceptions thrown from controllers and turns each into a Response<Void> that carries a
 * result code and a localized message. Every handler follows the same steps: log the exception,
 * build a Locale, set a code, and look up the message through MessageSourceAccessor with a
 * fallback text. It adds the raw exception message as detail only when the profile is local,
 * except for the validation handler, which always adds it. Every handler then ends in getView,
 * which writes JSON directly or falls back to the shared "/error/error" page. The locale comes
 * from the session attribute "lang" in sixteen handlers and from the request header "lang" in the
 * two Spring Security service handlers.
 */
package kr.branezo.web.exception.web;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.validation.ValidationException;

import kr.branezo.web.constants.ResultCodeConst;
import kr.branezo.web.exception.ArcodeException;
import kr.branezo.web.exception.BizException;
import kr.branezo.web.exception.ConflictException;
import kr.branezo.web.exception.MaxDownloadRowExceededException;
import kr.branezo.web.exception.MaxUploadRowExceededException;
import kr.branezo.web.exception.NotFoundException;
import kr.branezo.web.exception.ParameterException;
import kr.branezo.web.exception.UpgradeRequiredException;
import kr.branezo.web.model.Response;
import kr.branezo.web.model.env.Profile;
import kr.branezo.web.util.ResponseUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.client.RestClientException;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.servlet.ModelAndView;

/**
 * With lowest precedence, any other advice that is ordered ahead gets the first chance to handle
 * an exception. Within this class, Spring picks the handler whose declared type is closest to the
 * thrown exception, so Exception.class acts only as the catch-all.
 */
@ControllerAdvice
@Order(Ordered.LOWEST_PRECEDENCE)
public class ExceptionHandlerController {
	private static final Logger logger = LoggerFactory.getLogger(ExceptionHandlerController.class);

	@Autowired private MessageSourceAccessor messageSourceAccessor;
	@Autowired private Profile profile;

	/**
	 * The advice is a singleton, so Spring injects proxies for request and response that resolve
	 * to the request currently being handled.
	 */
	@Autowired private HttpServletRequest request;
	@Autowired private HttpServletResponse response;
	@Autowired private ResponseUtil responseUtil;

	/**
	 * If the client accepts JSON, the body is written straight to the response and null is
	 * returned, which tells Spring the response is complete and no view is rendered. If that write
	 * throws IOException, or JSON is not accepted, the same Response is exposed to the HTML error
	 * view under the model key "__exception".
	 */
	protected ModelAndView getView(Response<Void> r) {
		if (responseUtil.isJsonAccept(request)) {
			try {
				responseUtil.writeJson(response, r);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		ModelAndView mav = new ModelAndView("/error/error");
		mav.addObject("__exception", r);
		return mav;
	}

	@ExceptionHandler(AuthenticationException.class)
	public ModelAndView authenticationExceptionHandler(HttpSession session, AuthenticationException e) {
		logger.error("authenticationExceptionHandler", e);

		// Only the language part is used. With no session value, the JVM default language is used,
		// for example "ko" gives new Locale("ko"). The session value must be a String, or the cast
		// throws.
		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		Response<Void> r = new Response<Void>();

		r.setResultCode(ResultCodeConst.UNAUTHORIZED_ERROR.getCode());
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), "Unauthorized", l));

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}

	/**
	 * Spring Security wraps failures from user lookup in this type. The cause decides the outcome:
	 * a BizException keeps its own code and message, and anything else becomes UNAUTHORIZED.
	 */
	@ExceptionHandler(InternalAuthenticationServiceException.class)
	public ModelAndView internalAuthenticationServiceExceptionHandler(HttpSession session, InternalAuthenticationServiceException e) {
		logger.error("internalAuthenticationServiceExceptionHandler", e);

		// Unlike most handlers here, the language is read from the request header, not from the
		// session.
		Locale l = new Locale((request.getHeader("lang") == null) ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

		Response<Void> r = new Response<Void>();

		if (e.getCause() != null && e.getCause() instanceof BizException) {
			BizException ee = (BizException)e.getCause();
			r.setResultCode(ee.getCode());

			if (ee.getArgs() != null) {
				// The message key is the part of the code before its first dot. A code "A100.3"
				// looks up "A100" and fills placeholders from the exception's args; if the key is
				// missing, the exception's message is used. The code must contain a character
				// other than a dot, because element 0 of the split is read.
				r.setResultMessage(messageSourceAccessor.getMessage(StringUtils.split(r.getResultCode(), ".")[0], ee.getArgs(), ee.getMessage(), l));
			} else {
				r.setResultMessage(messageSourceAccessor.getMessage(StringUtils.split(r.getResultCode(), ".")[0], ee.getMessage(), l));
			}
			if (profile.isLocal()) {
				// The exception's own detail message is preferred; if it is null or empty, the
				// plain message is shown instead.
				r.setDetailMessage(StringUtils.isNotEmpty(ee.getDetailMessage()) ? ee.getDetailMessage() : ee.getMessage());
			}
		} else {
			r.setResultCode(ResultCodeConst.UNAUTHORIZED_ERROR.getCode());

			// The result code stays UNAUTHORIZED, but the text shown is looked up with the
			// ArcodeException's own code as the key, falling back to "Unauthorized".
			if (e.getCause() != null && e.getCause() instanceof ArcodeException) {
				ArcodeException ae = (ArcodeException)e.getCause();
				r.setResultMessage(messageSourceAccessor.getMessage(ae.getCode(), "Unauthorized", l));
			} else {
				r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), "Unauthorized", l));
			}

			if (profile.isLocal()) {
				r.setDetailMessage(e.getMessage());
			}
		}

		return getView(r);
	}

	@ExceptionHandler(AuthenticationServiceException.class)
	public ModelAndView authenticationServiceExceptionHandler(HttpSession session, AuthenticationServiceException e) {
		logger.error("authenticationServiceException", e);

		Locale l = new Locale((request.getHeader("lang") == null) ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

		Response<Void> r = new Response<Void>();

		r.setResultCode(ResultCodeConst.UNAUTHORIZED_ERROR.getCode());

		if (e.getCause() != null && e.getCause() instanceof ArcodeException) {
			ArcodeException ae = (ArcodeException)e.getCause();
			r.setResultMessage(messageSourceAccessor.getMessage(ae.getCode(), "Unauthorized", l));
		} else {
			r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), "Unauthorized", l));
		}

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}

	/**
	 * This is the application's own AuthenticationException, not Spring Security's, so it carries
	 * its own result code. That code is used both as the response code and as the message key.
	 */
	@ExceptionHandler(kr.branezo.web.exception.AuthenticationException.class)
	public ModelAndView authenticationExceptionHandler(HttpSession session, kr.branezo.web.exception.AuthenticationException e) {
		logger.error("authenticationExceptionHandler", e);

		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		Response<Void> r = new Response<Void>();

		r.setResultCode(e.getCode());
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), "Unauthorized", l));

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}

	@ExceptionHandler(RestClientException.class)
	public ModelAndView restClientExceptionExceptionHandler(HttpSession session, RestClientException e) {
		logger.error("restClientExceptionExceptionHandler", e);

		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		Response<Void> r = new Response<Void>();

		r.setResultCode(ResultCodeConst.REST_ERROR.getCode());
		// The fallback text is the exception's message, so it is shown when the REST_ERROR key has
		// no entry for this locale.
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), e.getMessage(), l));

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}

	@ExceptionHandler(BindException.class)
	public ModelAndView bindExceptionHandler(HttpSession session, BindException e) {
		logger.error("bindExceptionHandler", e);

		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		StringBuilder sb = new StringBuilder();
		BindingResult b = e.getBindingResult();
		// Each field or object error is resolved through its own codes and arguments, and the
		// results are joined with spaces. Two errors resolving to "Name required" and "Age
		// invalid" give "Name required Age invalid ", with a trailing space. An error whose
		// message cannot be resolved is printed and skipped, so the remaining errors still appear.
		for (ObjectError obje : b.getAllErrors()) {
			try {
				sb.append(messageSourceAccessor.getMessage(obje, l)).append(" ");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		Response<Void> r = new Response<Void>();

		r.setResultCode(ResultCodeConst.PARAM_ERROR.getCode());
		// Here the binding errors themselves form the message, instead of a lookup by result code.
		r.setResultMessage(sb.toString());

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}

	@ExceptionHandler(ValidationException.class)
	public ModelAndView validationExceptionHandler(HttpSession session, ValidationException e) {
		logger.error("validationException", e);

		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		Response<Void> r = new Response<Void>();

		r.setResultCode(ResultCodeConst.PARAM_ERROR.getCode());
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), "Parameter Error", l));

		// The detail is set whatever the profile, so the validation text reaches clients outside
		// local profiles too.
		r.setDetailMessage(e.getMessage());

		return getView(r);
	}

	@ExceptionHandler(ServletRequestBindingException.class)
	public ModelAndView servletRequestBindingExceptionHandler(HttpSession session, ServletRequestBindingException e) {
		logger.error("servletRequestBindingExceptionHandler", e);

		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		Response<Void> r = new Response<Void>();

		r.setResultCode(ResultCodeConst.PARAM_ERROR.getCode());
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), "Parameter Error", l));

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}

	@ExceptionHandler(ParameterException.class)
	public ModelAndView parameterExceptionHandler(HttpSession session, ParameterException e) {
		logger.error("parameterExceptionHandler", e);

		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		Response<Void> r = new Response<Void>();

		r.setResultCode(e.getCode());
		// The exception's own code is the key, and "Parameter Error" is the fallback text.
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), "Parameter Error", l));

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}

	@ExceptionHandler(NotFoundException.class)
	public ModelAndView notFoundExceptionHandler(HttpSession session, NotFoundException e) {
		logger.error("notFoundExceptionHandler", e);

		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		Response<Void> r = new Response<Void>();

		r.setResultCode(e.getCode());
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), e.getMessage(), l));

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}

	@ExceptionHandler(BizException.class)
	public ModelAndView bizExceptionHandler(HttpSession session, BizException e) {
		logger.error("bizExceptionHandler", e);

		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		Response<Void> r = new Response<Void>();

		r.setResultCode(e.getCode());
		if (e.getArgs() != null) {
			// Uses the same key rule as the wrapped case above: only the part before the first dot
			// is looked up, with args when present, and the exception's message as the fallback.
			r.setResultMessage(messageSourceAccessor.getMessage(StringUtils.split(r.getResultCode(), ".")[0], e.getArgs(), e.getMessage(), l));
		} else {
			r.setResultMessage(messageSourceAccessor.getMessage(StringUtils.split(r.getResultCode(), ".")[0], e.getMessage(), l));
		}

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}

	@ExceptionHandler(DuplicateKeyException.class)
	public ModelAndView duplicateKeyExceptionHandler(HttpSession session, DuplicateKeyException e) {
		logger.error("duplicateKeyExceptionHandler", e);

		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		Response<Void> r = new Response<Void>();

		// Any duplicate-key failure from the data layer is reported with the fixed conflict code
		// rather than a code from the exception.
		r.setResultCode(ResultCodeConst.CONFLICT_ERROR.getCode());
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), e.getMessage(), l));

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}

	@ExceptionHandler(ConflictException.class)
	public ModelAndView conflictExceptionExceptionHandler(HttpSession session, ConflictException e) {
		logger.error("conflictExceptionExceptionHandler", e);

		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		Response<Void> r = new Response<Void>();

		r.setResultCode(e.getCode());
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), e.getMessage(), l));

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}

	@ExceptionHandler(MaxUploadSizeExceededException.class)
	public ModelAndView maxUploadSizeExceededExceptionHandler(HttpSession session, MaxUploadSizeExceededException e) {
		logger.error("maxUploadSizeExceededExceptionHandler", e);

		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		Response<Void> r = new Response<Void>();

		r.setResultCode(ResultCodeConst.MAX_UPLOAD_SIZE_ERROR.getCode());
		// The byte limit is converted to whole megabytes by integer division before it fills
		// placeholder {0}. For example, 10485760 bytes gives 10, and 1500000 bytes gives 1 because
		// the fraction is dropped.
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), new Object[]{e.getMaxUploadSize() / 1024 / 1024}, e.getMessage(), l));

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}

	@ExceptionHandler(MaxUploadRowExceededException.class)
	public ModelAndView maxUploadRowExceededExceptionHandler(HttpSession session, MaxUploadRowExceededException e) {
		logger.error("maxUploadRowExceededExceptionHandler", e);

		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		Response<Void> r = new Response<Void>();

		r.setResultCode(e.getCode());
		// The configured row limit is passed as the single message argument, so the text can name
		// the number of rows allowed.
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), new Object[]{e.getMaxUploadRow()}, e.getMessage(), l));

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}

	@ExceptionHandler(MaxDownloadRowExceededException.class)
	public ModelAndView maxDownloadRowExceededExceptionHandler(HttpSession session, MaxDownloadRowExceededException e) {
		logger.error("maxDownloadRowExceededExceptionHandler", e);

		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		Response<Void> r = new Response<Void>();

		r.setResultCode(e.getCode());
		// Works like the upload-row case, but with the download row limit as the argument.
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), new Object[]{e.getMaxDownloadRow()}, e.getMessage(), l));

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}

	@ExceptionHandler(UpgradeRequiredException.class)
	public ModelAndView upgradeRequiredExceptionHandler(HttpSession session, UpgradeRequiredException e) {
		logger.error("upgradeRequiredExceptionHandler", e);

		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		Response<Void> r = new Response<Void>();

		r.setResultCode(e.getCode());
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), e.getMessage(), l));

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}

	/**
	 * Anything not matched by a closer handler above ends here with the generic ERROR code. The
	 * exception's message serves as the fallback text when no entry exists.
	 */
	@ExceptionHandler(Exception.class)
	public ModelAndView exceptionHandler(HttpSession session, Exception e) {
		logger.error("exceptionHandler", e);

		Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String)session.getAttribute("lang"));

		Response<Void> r = new Response<Void>();

		r.setResultCode(ResultCodeConst.ERROR.getCode());
		r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), e.getMessage(), l));

		if (profile.isLocal()) {
			r.setDetailMessage(e.getMessage());
		}

		return getView(r);
	}
}
