/*
 * Signals that an Excel download exceeds a row limit, and keeps that limit alongside the code and
 * message passed to ArcodeException. Each constructor takes the limit first. Only the two-argument
 * form chooses the code itself, MAX_DOWNLOAD_ROW_ERROR.
 */
package kr.branezo.web.exception;

import kr.branezo.web.constants.ResultCodeConst;

/**
 * <b>엑셀 다운로드건수 초과 예외</b>
 */
public class MaxDownloadRowExceededException extends ArcodeException {

	private static final long serialVersionUID = 3210285344144501388L;

    /**
     * Final, so the limit is fixed once the exception is built.
     */
    private final int maxDownloadRow;

    public int getMaxDownloadRow() {
        return maxDownloadRow;
    }

    /**
     * 생성자
     */
    public MaxDownloadRowExceededException(final int maxDownloadRow, final String message) {
        // The code comes from MAX_DOWNLOAD_ROW_ERROR, and only the message comes from the caller.
        super(ResultCodeConst.MAX_DOWNLOAD_ROW_ERROR.getCode(), message);
        this.maxDownloadRow = maxDownloadRow;
    }

    /**
     * 생성자
     */
    public MaxDownloadRowExceededException(final int maxDownloadRow, final String code, final String message) {
        super(code, message);
        this.maxDownloadRow = maxDownloadRow;
    }

    /**
     * 생성자
     */
    public MaxDownloadRowExceededException(final int maxDownloadRow, final String code, final String message, final Throwable cause) {
        super(code, message, cause);
        this.maxDownloadRow = maxDownloadRow;
    }
}
