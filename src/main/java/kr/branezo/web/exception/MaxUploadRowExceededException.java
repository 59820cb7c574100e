/*
 * Signals that an Excel upload has more rows than allowed, and keeps that limit with the code and
 * message. ExcelMapper.readList throws it with its configured limit once the rows read exceed that
 * limit.
 */
package kr.branezo.web.exception;

import kr.branezo.web.constants.ResultCodeConst;

/**
 * <b>엑셀 업로드건수 초과 예외</b>
 */
public class MaxUploadRowExceededException extends ArcodeException {

	private static final long serialVersionUID = 2196090885678968951L;

    /**
     * Final, so the limit is fixed once the exception is built.
     */
    private final int maxUploadRow;

    public int getMaxUploadRow() {
        return maxUploadRow;
    }

    /**
     * 생성자
     */
    public MaxUploadRowExceededException(final int maxUploadRow, final String message) {
        // The code comes from MAX_UPLOAD_ROW_ERROR, and only the message comes from the caller.
        super(ResultCodeConst.MAX_UPLOAD_ROW_ERROR.getCode(), message);
        this.maxUploadRow = maxUploadRow;
    }

    /**
     * 생성자
     */
    public MaxUploadRowExceededException(final int maxUploadRow, final String code, final String message) {
        super(code, message);
        this.maxUploadRow = maxUploadRow;
    }

    /**
     * 생성자
     */
    public MaxUploadRowExceededException(final int maxUploadRow, final String code, final String message, final Throwable cause) {
        super(code, message, cause);
        this.maxUploadRow = maxUploadRow;
    }
}
