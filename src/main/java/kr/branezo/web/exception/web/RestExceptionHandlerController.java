/*
 * Turns exceptions thrown from @RestController handlers into a uniform Response body holding a
 * result code, a localized result message and, only when profile.isLocal() is true, a detail
 * message. Each handler logs the exception, builds a Locale from the "lang" request header or, in
 * some handlers, the "lang" session attribute, and resolves the message through
 * MessageSourceAccessor with a fallback text. Spring chooses the handler whose declared exception
 * type is closest to the thrown one, so the Exception handler only catches what no other handler
 * matches. Every response is HTTP 200, except a RestClientException that is an
 * HttpStatusCodeException.
 */
package kr.branezo.web.exception.web;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.validation.ValidationException;

import kr.branezo.web.constants.ResultCodeConst;
import kr.branezo.web.exception.ArcodeException;
import kr.branezo.web.exception.BizDataException;
import kr.branezo.web.exception.BizException;
import kr.branezo.web.exception.ConflictException;
import kr.branezo.web.exception.MaxDownloadRowExceededException;
import kr.branezo.web.exception.MaxUploadRowExceededException;
import kr.branezo.web.exception.NotFoundException;
import kr.branezo.web.exception.ParameterException;
import kr.branezo.web.exception.UpgradeRequiredException;
import kr.branezo.web.model.Response;
import kr.branezo.web.model.env.Profile;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

@RestControllerAdvice(annotations = RestController.class)
@Order(Ordered.HIGHEST_PRECEDENCE)
public class RestExceptionHandlerController {

    /**
     * Each handler logs its exception at error level before building the response, so failures are
     * recorded even though the client gets a 200.
     */
    private static final Logger logger = LoggerFactory.getLogger(RestExceptionHandlerController.class);

    /**
     * Resolves result codes to localized text; handlers pass a fallback text, so a code missing
     * from the message source yields that fallback instead of the code itself.
     */
    @Autowired
		private MessageSourceAccessor messageSourceAccessor;
    /**
     * isLocal() decides whether raw exception text is copied into detailMessage; outside local
     * runs the client sees only the code and the resolved message.
     */
    @Autowired
    private Profile profile;

    /**
     * Catches Spring Security authentication failures not matched more closely;
     * InternalAuthenticationServiceException and AuthenticationServiceException are subclasses
     * with their own handlers below, so they never reach this one.
     */
    @ExceptionHandler(value = AuthenticationException.class)
    public ResponseEntity<Response<Void>> authenticationExceptionHandler(
            HttpServletRequest request, AuthenticationException e) {

        logger.error("authenticationExceptionHandler", e);
        // The raw header value becomes the language, e.g. "lang: ko" gives Locale("ko"); without
        // the header the JVM default language is used.
        Locale l = new Locale(request.getHeader("lang") == null ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(ResultCodeConst.UNAUTHORIZED_ERROR.getCode());
        r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), "Unauthorized", l));
        if(profile.isLocal()) {
          r.setDetailMessage(e.getMessage());
				}
        // The status stays 200 even for authentication failures, so clients must inspect
        // resultCode rather than the HTTP status.
        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }

    /**
     * Spring Security wraps errors thrown inside an authentication provider in this type; the
     * handler looks at the cause so that a business code raised during login reaches the client.
     */
    @ExceptionHandler(value = InternalAuthenticationServiceException.class)
    public ResponseEntity<Response<Void>> internalAuthenticationServiceExceptionHandler(
            HttpServletRequest request, InternalAuthenticationServiceException e) {

        logger.error("internalAuthenticationServiceExceptionHandler", e);

        Locale l = new Locale(request.getHeader("lang") == null ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

        Response<Void> r = new Response<Void>();
        if(e.getCause() != null && e.getCause() instanceof BizException)
        {
            BizException ee = (BizException)e.getCause();
            r.setResultCode(ee.getCode());

            if(ee.getArgs() != null)
						{
              // The message key is the part of the result code before the first "." (a code
              // "AUTH.LOCKED" looks up "AUTH"), the args fill its placeholders, and the
              // BizException message is the fallback text.
              r.setResultMessage(messageSourceAccessor.getMessage(StringUtils.split(r.getResultCode(), ".")[0], ee.getArgs(), ee.getMessage(), l));
						}
            else
						{
              r.setResultMessage(messageSourceAccessor.getMessage(StringUtils.split(r.getResultCode(), ".")[0], ee.getMessage(), l));
						}
            if(profile.isLocal())
						{
							// The BizException's own detail is preferred; isNotEmpty is false for
							// both null and "", so either case falls back to the exception
							// message.
							r.setDetailMessage(StringUtils.isNotEmpty(ee.getDetailMessage()) ? ee.getDetailMessage() :ee.getMessage());
						}

        }
        else
        {
            // Without a BizException cause the result code is fixed to UNAUTHORIZED, while the
            // message may still come from an ArcodeException's code, so the code and the message
            // key can differ.
            r.setResultCode(ResultCodeConst.UNAUTHORIZED_ERROR.getCode());

            if(e.getCause() != null && e.getCause() instanceof ArcodeException)
						{
              ArcodeException ae = (ArcodeException)e.getCause();
              r.setResultMessage(messageSourceAccessor.getMessage(ae.getCode(), "Unauthorized", l));
						}
            else
						{
              r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), "Unauthorized", l));
						}

            if(profile.isLocal())
						{
              r.setDetailMessage(e.getMessage());
						}
        }
        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }

    /**
     * Same handling as the non-BizException branch above; InternalAuthenticationServiceException
     * instances go to the more specific handler and never arrive here.
     */
    @ExceptionHandler(value = AuthenticationServiceException.class)
    public ResponseEntity<Response<Void>> authenticationServiceExceptionHandler(
            HttpServletRequest request, AuthenticationServiceException e) {

        logger.error("authenticationServiceException", e);

        Locale l = new Locale(request.getHeader("lang") == null ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(ResultCodeConst.UNAUTHORIZED_ERROR.getCode());
        if(e.getCause() != null && e.getCause() instanceof ArcodeException)
				{
            ArcodeException ae = (ArcodeException)e.getCause();
            r.setResultMessage(messageSourceAccessor.getMessage(ae.getCode(), "Unauthorized", l));
				}
        else
				{
            r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), "Unauthorized", l));
				}

      if(profile.isLocal())
			{
				r.setDetailMessage(e.getMessage());
			}
        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }

    /**
     * The project's own AuthenticationException, written fully qualified because Spring Security's
     * class of the same simple name is imported; unlike the Spring one, the result code comes from
     * the exception.
     */
    @ExceptionHandler(value = kr.branezo.web.exception.AuthenticationException.class)
    public ResponseEntity<Response<Void>> authenticationExceptionHandler(
            HttpServletRequest request, kr.branezo.web.exception.AuthenticationException e) {

        logger.error("authenticationExceptionHandler[=" + e.getCode() + "]", e);

        Locale l = new Locale(request.getHeader("lang") == null ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(e.getCode());
        r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(),"Unauthorized", l));

			if(profile.isLocal())
			{
				r.setDetailMessage(e.getMessage());
			}

        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }

    /**
     * Handles failures of outbound REST client calls; the locale here comes from the session
     * attribute "lang" rather than a request header.
     */
    @ExceptionHandler(RestClientException.class)
    public ResponseEntity<Response<Void>> restClientExceptionHandler(
      HttpSession session, RestClientException e) {

        logger.error("restClientExceptionHandler", e);
        Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String) session.getAttribute("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(ResultCodeConst.REST_ERROR.getCode());
        // The exception's own message serves as fallback when the REST error code has no entry for
        // the locale.
        r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), e.getMessage(), l));
			if(profile.isLocal())
			{
				r.setDetailMessage(e.getMessage());
			}
      // An HttpStatusCodeException carries the remote server's error status, which is relayed as
      // this response's status (a remote 404 produces a 404 here with the same body); other client
      // errors, such as I/O failures, fall through to 200.
      if(e instanceof HttpStatusCodeException)
			{
        HttpStatusCodeException e1 = (HttpStatusCodeException)e;
				return new ResponseEntity<Response<Void>>(r, e1.getStatusCode());
			}

        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }

    /**
     * Collects every binding error into one message; each ObjectError is itself resolvable, so the
     * accessor tries its codes and its default message in turn.
     */
    @ExceptionHandler(BindException.class)
	public ResponseEntity<Response<Void>> bindExceptionHandler(
			HttpServletRequest request, BindException e) {

        Locale l = new Locale(request.getHeader("lang") == null ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

        logger.error("bindExceptionHandler", e);
        
        StringBuilder sb = new StringBuilder();
        
        BindingResult b = e.getBindingResult();
        
        // Errors are appended in BindingResult order, each followed by one space, so two errors
        // resolving to "Name required" and "Age invalid" give "Name required Age invalid " with a
        // trailing space.
        for(ObjectError obje : b.getAllErrors()) {
        		try {
        			sb.append(this.messageSourceAccessor.getMessage(obje, l));
        			sb.append(" ");
        		} catch (Exception e1) {
				e1.printStackTrace();
			}
        }
            
		Response<Void> r = new Response<Void>();
        r.setResultCode(ResultCodeConst.PARAM_ERROR.getCode());
        r.setResultMessage(sb.toString());
        if(profile.isLocal())
		{
				r.setDetailMessage(e.getMessage());
		}
        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
	}

    /**
     * Unlike the other handlers, this one sets detailMessage whatever the profile, so the
     * validation exception text always reaches the client.
     */
    @ExceptionHandler(value = ValidationException.class)
    public ResponseEntity<Response<Void>> validationExceptionHandler(
            HttpServletRequest request, ValidationException e) {

        logger.error("validationException", e);

        Locale l = new Locale(request.getHeader("lang") == null ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(ResultCodeConst.PARAM_ERROR.getCode());
        r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), "Parameter Error", l));
        // Not guarded by profile.isLocal().
        r.setDetailMessage(e.getMessage());
        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }

    /**
     * Covers request binding failures such as a missing required request parameter or header;
     * BindException is not a subclass and is handled separately above.
     */
    @ExceptionHandler(value = ServletRequestBindingException.class)
    public ResponseEntity<Response<Void>> servletRequestBindingExceptionHandler(
            HttpServletRequest request, ServletRequestBindingException e) {

        logger.error("servletRequestBindingExceptionHandler", e);

        Locale l = new Locale(request.getHeader("lang") == null ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(ResultCodeConst.PARAM_ERROR.getCode());
        r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), "Parameter Error", l));
			if(profile.isLocal())
			{
				r.setDetailMessage(e.getMessage());
			}
        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }

    /**
     * The result code comes from the exception, and "Parameter Error" is the fallback when that
     * code has no message.
     */
    @ExceptionHandler(value = ParameterException.class)
    public ResponseEntity<Response<Void>> parameterExceptionHandler(
            HttpServletRequest request, ParameterException e) {

        logger.error("parameterExceptionHandler[=" + e.getCode() + "]", e);

        Locale l = new Locale(request.getHeader("lang") == null ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(e.getCode());
        r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), "Parameter Error", l));
			if(profile.isLocal())
			{
				r.setDetailMessage(e.getMessage());
			}
        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }

    /**
     * The exception's own message is the fallback, so an unmapped code still shows the thrown
     * text.
     */
    @ExceptionHandler(value = NotFoundException.class)
    public ResponseEntity<Response<Void>> notFoundExceptionHandler(
            HttpServletRequest request, NotFoundException e) {

		logger.error("notFoundExceptionHandler[=" + e.getCode() + "]", e);

        Locale l = new Locale(request.getHeader("lang") == null ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(e.getCode());
        r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), e.getMessage(), l));
			if(profile.isLocal())
			{
				r.setDetailMessage(e.getMessage());
			}
        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }

    /**
     * Builds the message the same way as the BizException handler, and also returns the
     * exception's data in the body, which is why the response is typed with Object instead of
     * Void.
     */
    @ExceptionHandler(BizDataException.class)
    public ResponseEntity<Response<Object>> bizDataExceptionHandler(HttpServletRequest request, BizDataException e) {

		logger.error("bizDataExceptionHandler[=" + e.getCode() + "]", e);
        Locale l = new Locale(request.getHeader("lang") == null ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

        Response<Object> r = new Response<Object>();
        r.setResultCode(e.getCode());
        if(e.getArgs() != null)
				{
          // Key derivation matches bizExceptionHandler: text before the first "." of the code,
          // with args as placeholders and the exception message as fallback.
          r.setResultMessage(messageSourceAccessor.getMessage(StringUtils.split(r.getResultCode(), ".")[0], e.getArgs(), e.getMessage(), l));
				}
        else
				{
          r.setResultMessage(messageSourceAccessor.getMessage(StringUtils.split(r.getResultCode(), ".")[0], e.getMessage(), l));
				}
        // The payload is attached whatever the profile, so the client gets the data together with
        // the error code.
        r.setData(e.getData());
			if(profile.isLocal())
			{
						r.setDetailMessage(StringUtils.isNotEmpty(e.getDetailMessage()) ? e.getDetailMessage() : e.getMessage());
			}
        return new ResponseEntity<Response<Object>>(r, HttpStatus.OK);
    }

    /**
     * General business errors; the message key is the code up to its first ".", so several codes
     * sharing a prefix share one message text and differ only by their args.
     */
    @ExceptionHandler(BizException.class)
    public ResponseEntity<Response<Void>> bizExceptionHandler(HttpServletRequest request, BizException e) {

		logger.error("bizExceptionHandler[=" + e.getCode() + "]", e);
        Locale l = new Locale(request.getHeader("lang") == null ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(e.getCode());
        if(e.getArgs() != null)
				{
          r.setResultMessage(messageSourceAccessor.getMessage(StringUtils.split(r.getResultCode(), ".")[0], e.getArgs(), e.getMessage(), l));
				}
        else
				{
          r.setResultMessage(messageSourceAccessor.getMessage(StringUtils.split(r.getResultCode(), ".")[0], e.getMessage(), l));
				}
			if(profile.isLocal())
			{
				r.setDetailMessage(StringUtils.isNotEmpty(e.getDetailMessage()) ? e.getDetailMessage() :e.getMessage());
			}

        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }

    /**
     * Spring's data-access layer raises this for unique-key violations; it is mapped to the fixed
     * CONFLICT code rather than a code carried by the exception.
     */
    @ExceptionHandler(value = DuplicateKeyException.class)
    public ResponseEntity<Response<Void>> duplicateKeyExceptionHandler(
            HttpServletRequest request, DuplicateKeyException e) {

        logger.error("duplicateKeyExceptionHandler", e);

        Locale l = new Locale(request.getHeader("lang") == null ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(ResultCodeConst.CONFLICT_ERROR.getCode());
        r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), e.getMessage(), l));
        if(profile.isLocal())
		{
			r.setDetailMessage(e.getMessage());
		}
        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }

    /**
     * The project's conflict exception supplies its own code, unlike the fixed code used for
     * DuplicateKeyException above.
     */
    @ExceptionHandler(value = ConflictException.class)
    public ResponseEntity<Response<Void>> conflictExceptionExceptionHandler(
            HttpServletRequest request, ConflictException e) {

		logger.error("conflictExceptionExceptionHandler[=" + e.getCode() + "]", e);

        Locale l = new Locale(request.getHeader("lang") == null ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(e.getCode());
        r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), e.getMessage(), l));
        if(profile.isLocal())
		{
			r.setDetailMessage(e.getMessage());
		}
        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }

    /**
     * Raised by multipart resolution when an upload exceeds the configured size; the locale comes
     * from the session attribute "lang".
     */
    @ExceptionHandler(value = MaxUploadSizeExceededException.class)
    public ResponseEntity<Response<Void>> maxUploadSizeExceededExceptionHandler(
            HttpSession session, MaxUploadSizeExceededException e) {

        logger.error("maxUploadSizeExceededExceptionHandler", e);

        Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String) session.getAttribute("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(ResultCodeConst.MAX_UPLOAD_SIZE_ERROR.getCode());
        // The limit is converted from bytes to megabytes by long division and passed as the first
        // placeholder, e.g. 10485760 gives 10 and 1572864 gives 1 (the fraction is dropped).
        r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), new Object[]{e.getMaxUploadSize() / 1024 / 1024}, e.getMessage(), l));
        if(profile.isLocal())
		{
				r.setDetailMessage(e.getMessage());
		}
        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }

    /**
     * Row-count limit for uploads; the code comes from the exception and the limit fills the first
     * placeholder of its message.
     */
    @ExceptionHandler(value = MaxUploadRowExceededException.class)
    public ResponseEntity<Response<Void>> maxUploadRowExceededExceptionHandler(
            HttpSession session, MaxUploadRowExceededException e) {

        logger.error("maxUploadRowExceededExceptionHandler", e);

        Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String) session.getAttribute("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(e.getCode());
        // The configured maximum row count is passed unchanged as the single message argument.
        r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), new Object[]{e.getMaxUploadRow()}, e.getMessage(),l));
        if(profile.isLocal())
		{
				r.setDetailMessage(e.getMessage());
		}
        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }

    /**
     * Mirrors the upload-row handler for downloads and additionally logs the result code.
     */
    @ExceptionHandler(value = MaxDownloadRowExceededException.class)
    public ResponseEntity<Response<Void>> maxDownloadRowExceededExceptionHandler(
            HttpSession session, MaxDownloadRowExceededException e) {

	logger.error("maxDownloadRowExceededExceptionHandler[=" + e.getCode() + "]", e);

        Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String) session.getAttribute("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(e.getCode());
        r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), new Object[]{e.getMaxDownloadRow()}, e.getMessage(),l));
        if(profile.isLocal())
		{
				r.setDetailMessage(e.getMessage());
		}
        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }

    /**
     * The code and the fallback text both come from the exception; as everywhere else, the status
     * is 200 and the client must rely on resultCode.
     */
    @ExceptionHandler(value = UpgradeRequiredException.class)
    public ResponseEntity<Response<Void>> upgradeRequiredExceptionHandler(
            HttpSession session, UpgradeRequiredException e) {

        logger.error("upgradeRequiredExceptionHandler", e);

        Locale l = new Locale(session.getAttribute("lang") == null ? Locale.getDefault().getLanguage() : (String) session.getAttribute("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(e.getCode());
        r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), e.getMessage(),l));
        if(profile.isLocal())
		{
				r.setDetailMessage(e.getMessage());
		}
        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
		}


    /**
     * Last resort: Spring picks this only when no handler above declares a closer exception type;
     * the code is always the generic ERROR code, and the thrown message is the fallback text.
     */
    @ExceptionHandler(value = Exception.class)
    public ResponseEntity<Response<Void>> exceptionHandler(HttpServletRequest request, Exception e) {

        logger.error("exceptionHandler", e);
        Locale l = new Locale(request.getHeader("lang") == null ? Locale.getDefault().getLanguage() : request.getHeader("lang"));

        Response<Void> r = new Response<Void>();
        r.setResultCode(ResultCodeConst.ERROR.getCode());
        r.setResultMessage(messageSourceAccessor.getMessage(r.getResultCode(), e.getMessage(), l));
        if(profile.isLocal())
		{
				r.setDetailMessage(e.getMessage());
		}
        return new ResponseEntity<Response<Void>>(r, HttpStatus.OK);
    }
}
