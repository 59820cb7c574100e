/*
 * Fixed result codes carried in Response.resultCode and in ArcodeException. Constants named _WARN
 * start with W and the rest with E. PWD_EXPIRED_ERROR and PWD_EXPIRED_WARN share the digits 4016
 * and differ only in that letter.
 */
package kr.branezo.web.constants;

/**
 * Result codes of the Response body. Each code is also the key of its message in the bundle.
 */
public enum ResultCodeConst {
    ERROR("E9999"),
    PARAM_ERROR("E4000"),
    UNAUTHORIZED_ERROR("E4010"),
    AUTH_ERROR("E4011"),
    BAD_CREDENTIAL_ERROR("E4012"),
    ACC_LOCKED_ERROR("E4013"),
    ACC_DISABLED_ERROR("E4014"),
    ACC_EXPIRED_ERROR("E4015"),
    PWD_EXPIRED_ERROR("E4016"),
    PWD_EXPIRED_WARN("W4016"),
    PWD_INIT_WARN("W4017"),
    AUTHORITY_ERROR("E4030"),
    FORBIDDEN_ERROR("E4031"),
    OTHER_LOGIN_ERROR("E4032"),
    NOT_FOUND_ERROR("E4040"),
    CONFLICT_ERROR("E4090"),
    MAX_UPLOAD_SIZE_ERROR("E4130"),
    MAX_UPLOAD_ROW_ERROR("E4131"),
    MAX_DOWNLOAD_ROW_ERROR("E4132"),
    PARSING_ERROR("E4220"),
    UPGRADE_REQUIRED_ERROR("E4260"),
    REST_ERROR("E5020");

    /**
     * Callers use this string, not the enum name: NOT_FOUND_ERROR.getCode() gives "E4040", which
     * ExampleController passes to BizException.
     */
    private final String code;

    ResultCodeConst(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
