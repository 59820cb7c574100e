/*
 * Signals that an upgrade is required. The no-argument form uses the UPGRADE_REQUIRED_ERROR code
 * and a fixed message, and the other form lets the caller choose both.
 */
package kr.branezo.web.exception;

import kr.branezo.web.constants.ResultCodeConst;

/**
 * <b>업그레이드 필요 예외</b>
 *
 */
public class UpgradeRequiredException extends ArcodeException {
    private static final long serialVersionUID = -4092688055207936137L;

    /**
     * 생성자
     */
    public UpgradeRequiredException() {
        super(ResultCodeConst.UPGRADE_REQUIRED_ERROR.getCode(), "Upgrade Required Exception");
    }

    /**
     * 생성자
     */
    public UpgradeRequiredException(final String code, final String message) {
        super(code, message);
    }
}
