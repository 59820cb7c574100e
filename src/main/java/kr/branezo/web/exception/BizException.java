/*
 * Business-rule failure thrown from application code, as ExampleController does with
 * NOT_FOUND_ERROR. Besides the inherited code and message it can carry a detail message, set only
 * through the three-string constructor, and message arguments set afterwards with setArgs.
 */
package kr.branezo.web.exception;

import kr.branezo.web.constants.ResultCodeConst;

/**
 * <b>비즈니스 예외</b>
 */
public class BizException extends ArcodeException {

	private static final long serialVersionUID = -5283467359842235651L;

    /** 상세메시지 */
    private String detailMessage;
    /** 응답 메시지 인수 */
    private Object[] args;

    /**
     * 생성자. The forms without a code use the ERROR code.
     * @param message 메시지코드
     */
    public BizException(final String message) {
        super(ResultCodeConst.ERROR.getCode(), message);
    }

    public BizException(final String message, final Throwable cause) {
        super(ResultCodeConst.ERROR.getCode(), message, cause);
    }

    /**
     * With two strings the first is the code: BizException("E4040", "No name") sets code E4040,
     * while the one-string form takes its argument as the message.
     */
    public BizException(final String code, final String message) {
        super(code, message);
    }

    public BizException(final String code, final String message, final Throwable cause) {
        super(code, message, cause);
    }

    public BizException(final String code, final String message, final String detailMessage) {
        super(code, message);
        this.detailMessage = detailMessage;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    /**
     * Null unless setArgs was called; the stored array itself is returned.
     */
    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }
}
