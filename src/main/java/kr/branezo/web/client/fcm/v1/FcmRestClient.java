/*
 * Client for the FCM HTTP v1 send endpoint of a single project. An interceptor gets an OAuth2
 * access token from the service-account key on the classpath, scoped to Firebase messaging, and
 * attaches it as a Bearer header on each request. A custom error handler reads failed responses as
 * FcmError JSON and throws them as BizDataException, so send either returns a parsed FcmResponse
 * or throws.
 */
package kr.branezo.web.client.fcm.v1;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;

import kr.branezo.web.client.RestClient;
import kr.branezo.web.exception.BizDataException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

public class FcmRestClient extends RestClient {
    private static final String BASE_URL = "https://fcm.googleapis.com";
    private static final String MESSAGING_SCOPE = "https://www.googleapis.com/auth/firebase.messaging";
    private static final String[] SCOPES = { MESSAGING_SCOPE };

    private final URI fcmSendUri;

    public FcmRestClient(String projectId, String serviceAccountKeyPath) {
        super(60000, MediaType.APPLICATION_JSON_UTF8, Collections.singletonList(MediaType.APPLICATION_JSON_UTF8));

        this.getInterceptors().add(new FcmV1AuthorizationInterceptor(serviceAccountKeyPath));
        // Replaces the default handler; DefaultResponseErrorHandler still decides which statuses
        // count as errors, and only the handling is overridden.
        this.setErrorHandler(new FcmV1ResponseErrorHandler());

        fcmSendUri = URI.create(BASE_URL + "/v1/projects/" + projectId + "/messages:send");
    }

    public FcmResponse send(FcmMessage param) {
        return this.postForObject(fcmSendUri, param, FcmResponse.class);
    }

    class FcmV1AuthorizationInterceptor implements ClientHttpRequestInterceptor {
        private String serviceAccountKeyPath;

        public FcmV1AuthorizationInterceptor(String serviceAccountKeyPath) {
            this.serviceAccountKeyPath = serviceAccountKeyPath;
        }

        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body,
            ClientHttpRequestExecution execution) throws IOException {
            final HttpHeaders headers = request.getHeaders();
            // A token is fetched for every request, so each send costs an extra token exchange
            // before the FCM call.
            headers.add("Authorization", "Bearer " + getAccessToken());
            return execution.execute(request, body);
        }

        /**
         * Reads the key file from the classpath again on each call and limits the credential to
         * the messaging scope before requesting a token.
         */
        private String getAccessToken() throws IOException {
            InputStream serviceAccount =
                FcmRestClient.class.getClassLoader()
                    .getResourceAsStream(serviceAccountKeyPath);

            GoogleCredential googleCredential = GoogleCredential
              .fromStream(serviceAccount)
              .createScoped(Arrays.asList(SCOPES));
            // A credential built from a key holds no access token until it is refreshed, so this
            // call does the token exchange that makes getAccessToken return a value.
            googleCredential.refreshToken();
            return googleCredential.getAccessToken();
        }
    }

    class FcmV1ResponseErrorHandler extends DefaultResponseErrorHandler {
        @Override
        public void handleError(ClientHttpResponse response) throws IOException {
            ObjectMapper mapper = new ObjectMapper();
            // Takes the charset from the response Content-Type and falls back to UTF-8 when none
            // is declared.
            Charset charset = getCharset(response);
            if(charset == null) {
              charset = Charset.forName("UTF-8");
            }
            // The body must be FcmError JSON; if it is not, Jackson's parsing exception propagates
            // instead of BizDataException.
            FcmError msg = mapper.readValue(new String(getResponseBody(response), charset), FcmError.class);
            // Thrown for every error response, with the parsed FcmError attached as data.
            throw new BizDataException("FCM ERROR", msg);
        }
    }
}
