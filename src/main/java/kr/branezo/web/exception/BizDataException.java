package kr.branezo.web.exception;

/**
 * <b>비즈니스 예외 데이터</b>
 */
public class BizDataException extends BizException {

	private static final long serialVersionUID = 1645664728024978246L;

    /** 응답 데이터  */
    private Object data;
    /** 응답 메시지 인수 */
    private Object[] args = null;

	/**
     * 생성자
     */
    public BizDataException(String message, final Object data) {
        super(message);
        this.data = data;
    }

    /**
     * 생성자
     * @param message 메시지코드
     * @param cause 예외객체
     * @param data 응답 데이터
     */
    public BizDataException(final String message, final Throwable cause, final Object data) {
        super(message, cause);
        this.data = data;
    }

    /**
     * 생성자
     * @param code 응답코드
     * @param message 메시지코드
     * @param data 응답 데이터
     */
    public BizDataException(final String code, final String message, final Object data) {
        super(code, message);
        this.data = data;
    }

    /**
     * 생성자
     * @param code 응답코드
     * @param message 메시지코드
     * @param cause 예외객체
     * @param data 응답 데이터
     */
    public BizDataException(final String code, final String message, final Throwable cause, final Object data) {
        super(code, message, cause);
        this.data = data;
    }

    /**
     * 생성자
     * @param code 응답코드
     * @param message 메시지코드
     * @param detailMessage 상세메시지
     * @param data 응답 데이터
     */
    public BizDataException(final String code, final String message, final String detailMessage, final Object data) {
        super(code, message, detailMessage);
        this.data = data;
    }

    /**
     * Overloads with args supply arguments for the message code. Overloads without args leave it
     * null.
     */
    public BizDataException(String message, final Object data, final Object[] args) {
        super(message);
        this.data = data;
        this.args = args;
    }

    public BizDataException(final String code, final String message, final Object data, final Object[] args) {
        super(code, message);
        this.data = data;
        this.args = args;
    }

    public BizDataException(final String code, final String message, final Throwable cause, final Object data, final Object[] args) {
        super(code, message, cause);
        this.data = data;
        this.args = args;
    }

    public BizDataException(final String code, final String message, final String detailMessage, final Object data, final Object[] args) {
        super(code, message, detailMessage);
        this.data = data;
        this.args = args;
    }

    /** Return value of data */
    public Object getData() {
        return data;
    }

    /**
     * Set value of data
     */
    public void setData(Object data) {
        this.data = data;
    }

    /** Return value of args */
    @Override
    public Object[] getArgs() {
        return args;
    }

    /**
     * Set value of args
     */
    @Override
    public void setArgs(Object[] args) {
        this.args = args;
    }
}
