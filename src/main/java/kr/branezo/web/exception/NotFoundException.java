/*
 * Signals that something was not found. The no-argument form uses the NOT_FOUND_ERROR code and a
 * fixed message, and the other form lets the caller choose both.
 */
package kr.branezo.web.exception;

import kr.branezo.web.constants.ResultCodeConst;

/**
 * <b>찾을 수 없음 예외</b>
 */
public class NotFoundException extends ArcodeException {

	private static final long serialVersionUID = 2526572583128606249L;

	/**
     * 생성자
     */
    public NotFoundException() {
        super(ResultCodeConst.NOT_FOUND_ERROR.getCode(), "Not Found Exception");
    }

    /**
     * 생성자
     */
    public NotFoundException(final String code, final String message) {
        super(code, message);
    }
}
