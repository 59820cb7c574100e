/*
 * Signals a conflict by passing a code and message to ArcodeException. The no-argument form uses
 * the CONFLICT_ERROR result code and a fixed message.
 */
package kr.branezo.web.exception;

import kr.branezo.web.constants.ResultCodeConst;

/**
 * <b>Conflict 예외</b>
 */
public class ConflictException extends ArcodeException {

    private static final long serialVersionUID = 6890113116297734736L;

    /**
     * 생성자
     */
    public ConflictException() {
        super(ResultCodeConst.CONFLICT_ERROR.getCode(), "Conflict Exception");
    }

    /**
     * 생성자
     * @param code
     * @param message
     */
    public ConflictException(final String code, final String message) {
        // The caller chooses both the code and the message here.
        super(code, message);
    }
}
