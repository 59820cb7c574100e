/*
 * Unchecked exception that carries a result code alongside its message, so one handler can answer
 * with both. The code is final and set by every constructor.
 */
package kr.branezo.web.exception;

/**
 * <b>응답코드를 가진 예외</b>
 */
public class ArcodeException extends RuntimeException {

	private static final long serialVersionUID = -2217186460391387744L;

    /** 응답코드 */
    private final String code;

    /**
     * 생성자
     * @param code 응답코드
     * @param message 메시지코드
     */
    public ArcodeException(final String code, final String message) {
        // The message is what getMessage returns; the parameter docs call it a message code, a key
        // rather than display text.
        super(message);
        this.code = code;
    }

    /**
     * 생성자
     * @param code 응답코드
     * @param message 메시지코드
     * @param cause 예외객체
     */
    public ArcodeException(final String code, final String message, final Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
