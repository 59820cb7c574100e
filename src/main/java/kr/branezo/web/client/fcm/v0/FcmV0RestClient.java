/*
 * Client for the legacy FCM send endpoint. It passes 60000 and JSON UTF-8 (as both content type
 * and accept type) to RestClient's constructor, then adds an interceptor that sends the server key
 * in an Authorization header on every call. send posts a FcmV0Message and maps the reply onto
 * FcmV0Response.
 */
package kr.branezo.web.client.fcm.v0;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;

import kr.branezo.web.client.RestClient;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class FcmV0RestClient extends RestClient {
    private static final String BASE_URL = "https://fcm.googleapis.com/fcm";

    private final URI fcmSendUri;

    public FcmV0RestClient(String serverKey) {
        super(60000, MediaType.APPLICATION_JSON_UTF8, Collections.singletonList(MediaType.APPLICATION_JSON_UTF8));

        this.getInterceptors().add(new FcmAuthorizationInterceptor(serverKey));
        // Built once and reused for each send.
        fcmSendUri = URI.create(BASE_URL + "/send");
    }

    public FcmV0Response send(FcmV0Message param) {
        // The message is serialized as the request body, and the reply body is deserialized into
        // FcmV0Response.
        return this.postForObject(fcmSendUri, param, FcmV0Response.class);
    }

    class FcmAuthorizationInterceptor implements ClientHttpRequestInterceptor {
        private String serverKey;

        public FcmAuthorizationInterceptor(String serverKey) {
            this.serverKey = serverKey;
        }

        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body,
            ClientHttpRequestExecution execution) throws IOException {
            final HttpHeaders headers = request.getHeaders();
            // add appends a header value rather than replacing it; the value is "key=" followed by
            // the server key.
            headers.add("Authorization", "key=" + serverKey);
            return execution.execute(request, body);
        }
    }
}
