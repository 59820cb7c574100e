/*
 * Read from the body of a failed v1 send. A caller goes through getError() to reach the code,
 * message and status. Both the outer and nested types ignore unknown properties, so extra fields
 * at either level do not fail the read.
 */
package kr.branezo.web.client.fcm.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Error answer of the v1 API, {"error": {"code": 400, "message": "...", "status":
 * "INVALID_ARGUMENT", "details": [...]}}. Fields not named here, such as details, are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FcmError {
    /**
     * Null when the body holds no "error" object.
     */
    private Error error;

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Error {
        /**
         * A primitive int, so an absent code reads as 0.
         */
        private int code;
        private String message;
        private String status;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
