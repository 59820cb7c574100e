/*
 * Signals input that could not be parsed. Every constructor except the code-and-message one uses
 * the PARSING_ERROR code. ExcelMapper.readList wraps reader, IO and format failures through the
 * cause form.
 */
package kr.branezo.web.exception;

import kr.branezo.web.constants.ResultCodeConst;

/**
 * <b>파싱 예외</b>
 */
public class ParsingException extends ArcodeException {

	private static final long serialVersionUID = -7571512883602535928L;

	/**
     * 생성자
     */
    public ParsingException() {
        super(ResultCodeConst.PARSING_ERROR.getCode(), "Parsing Exception");
    }

    public ParsingException(String message) {
        super(ResultCodeConst.PARSING_ERROR.getCode(), message);
    }

    /**
     * 생성자
     */
    public ParsingException(String code, String message) {
        super(code, message);
    }

    /**
     * The message is always "Parsing Exception", so the real detail lives only in the cause.
     */
    public ParsingException(final Throwable cause) {
        super(ResultCodeConst.PARSING_ERROR.getCode(), "Parsing Exception", cause);
    }
}
