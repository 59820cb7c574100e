/*
 * Signals bad request parameters. Three of the four constructors use the PARAM_ERROR code. Only
 * the code-and-message form lets the caller choose the code. The forms that take a cause keep the
 * wrapped exception.
 */
package kr.branezo.web.exception;

import kr.branezo.web.constants.ResultCodeConst;

public class ParameterException extends ArcodeException {

    private static final long serialVersionUID = -1908914908372548908L;

	public ParameterException() {
        super(ResultCodeConst.PARAM_ERROR.getCode(), "Parameter Exception");
    }

    public ParameterException(String code, String message) {
        super(code, message);
    }

    /**
     * Keeps the fixed message "Parameter Exception" and carries the underlying failure as the
     * cause.
     */
    public ParameterException(final Throwable cause) {
        super(ResultCodeConst.PARAM_ERROR.getCode(), "Parameter Exception", cause);
    }

    public ParameterException(String message, Throwable cause) {
        super(ResultCodeConst.PARAM_ERROR.getCode(), message, cause);
    }
}
