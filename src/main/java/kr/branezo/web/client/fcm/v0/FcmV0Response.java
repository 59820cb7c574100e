/*
 * Jackson target for the legacy send's answer: the success, failure and canonical-id counts plus
 * per-target results. Unlike FcmError it does not ignore unknown properties, so a field not named
 * here makes a default-configured ObjectMapper fail to read it.
 */
package kr.branezo.web.client.fcm.v0;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Answer of the legacy send: counts, and one result per registration id in the order sent.
 */
public class FcmV0Response {
    /**
     * Long rather than long, so an absent multicast_id stays null instead of reading as 0.
     */
    @JsonProperty("multicast_id")
    private Long multicastId;
    /**
     * The counts are primitive ints and read as 0 when the field is absent.
     */
    private int success;
    private int failure;
    @JsonProperty("canonical_ids")
    private int canonicalIds;
    /**
     * The results at index i belong to the i-th id of the request's registration_ids.
     */
    private List<Result> results;

    public Long getMulticastId() {
        return multicastId;
    }

    public void setMulticastId(Long multicastId) {
        this.multicastId = multicastId;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFailure() {
        return failure;
    }

    public void setFailure(int failure) {
        this.failure = failure;
    }

    public int getCanonicalIds() {
        return canonicalIds;
    }

    public void setCanonicalIds(int canonicalIds) {
        this.canonicalIds = canonicalIds;
    }

    public List<Result> getResults() {
        return results;
    }

    public void setResults(List<Result> results) {
        this.results = results;
    }

    /**
     * message_id on success, error (such as "InvalidRegistration") on failure.
     */
    public static class Result {
        @JsonProperty("message_id")
        private String messageId;
        /**
         * Read from the JSON name registration_id; it stays null when the answer has none.
         */
        @JsonProperty("registration_id")
        private String registrationId;
        private String error;

        public String getMessageId() {
            return messageId;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        public String getRegistrationId() {
            return registrationId;
        }

        public void setRegistrationId(String registrationId) {
            this.registrationId = registrationId;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }
    }
}
