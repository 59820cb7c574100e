/*
 * Request body for the v1 send. FcmMessage has no @JsonInclude, so an unset message is written as
 * "message": null. The nested Message and Notification each drop their own null fields.
 */
package kr.branezo.web.client.fcm.v1;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * Body of the v1 send, {"message": {...}}. The message names one target: a token, a topic or a
 * condition. Unset fields are left out.
 */
public class FcmMessage {
    private Message message;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Message {
        /**
         * Nothing here checks that only one of token, topic and condition is set; whichever are
         * set are all written.
         */
        private String token;
        private String topic;
        private String condition;
        private Notification notification;
        /**
         * Data values are strings only; an empty map is still written as {}.
         */
        private Map<String, String> data;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getTopic() {
            return topic;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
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
    }

    /**
     * A sibling of Message rather than nested in it, referred to as FcmMessage.Notification
     * wherever Message holds one.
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
