package kr.branezo.web.exception;

import kr.branezo.web.constants.ResultCodeConst;

/**
 * <b>인증예외</b>
 */
public class AuthenticationException extends ArcodeException {

	private static final long serialVersionUID = -7397701280433792386L;

    /**
     * 생성자
     * @param message 메시지코드
     */
    public AuthenticationException(String message) {
        // The single-argument form always uses the UNAUTHORIZED_ERROR result code. The argument is
        // a message code.
        super(ResultCodeConst.UNAUTHORIZED_ERROR.getCode(), message);
    }

    /**
     * 생성자
     * @param code 응답코드
     * @param message 메시지코드
     */
    public AuthenticationException(String code, String message) {
        super(code, message);
    }
}
