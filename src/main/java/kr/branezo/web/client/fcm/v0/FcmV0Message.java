/*
 * Jackson-mapped request body for the legacy send, made of plain getters and setters. Nothing here
 * checks whether to or registration_ids is set, so choosing between them is left to the caller.
 * The notification and data parts are optional like the rest.
 */
package kr.branezo.web.client.fcm.v0;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Body of the legacy send: one target in "to" (a registration id or a topic) or several in
 * "registration_ids", with a notification and data. Unset fields are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FcmV0Message {
    private String to;
    /**
     * Written under the JSON name registration_ids instead of the Java field name.
     */
    @JsonProperty("registration_ids")
    private List<String> registrationIds;
    private Notification notification;
    /**
     * Data values are strings only; a null map is left out, but an empty map is still written as
     * {}.
     */
    private Map<String, String> data;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public List<String> getRegistrationIds() {
        return registrationIds;
    }

    public void setRegistrationIds(List<String> registrationIds) {
        this.registrationIds = registrationIds;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    /**
     * The outer class's NON_NULL applies to its own properties only, so this nested type carries
     * its own and drops an unset title or body.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Notification {
        private String title;
        private String body;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }
    }
}
