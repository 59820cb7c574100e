/*
 * Jackson target holding only the name that a successful v1 send returns.
 */
package kr.branezo.web.client.fcm.v1;

/**
 * Answer of the v1 send: the sent message's name, "projects/{id}/messages/{message id}".
 */
public class FcmResponse {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
