/*
 * Sets up the Firebase Admin SDK from a service-account key on the classpath and sends messages
 * through it. The constructor registers the process-wide default FirebaseApp, which send and
 * sendMulticast later reach through FirebaseMessaging.getInstance(), so a FirebaseClient must be
 * built before either is called.
 */
package kr.branezo.web.client.fcm;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.BatchResponse;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingException;
import com.google.firebase.messaging.Message;
import com.google.firebase.messaging.MulticastMessage;

import java.io.IOException;
import java.io.InputStream;

import kr.branezo.web.exception.BizException;

public class FirebaseClient {
    public FirebaseClient(String projectId, String serviceAccountKeyPath, int readTimeout) {
        InputStream serviceAccount =
            FirebaseClient.class.getClassLoader().getResourceAsStream(serviceAccountKeyPath);
        try {
            FirebaseOptions.Builder builder =
                new FirebaseOptions.Builder()
                .setCredentials(GoogleCredentials.fromStream(serviceAccount))
                .setDatabaseUrl("https://" + projectId + ".firebaseio.com");
            // -1 is the sentinel for "keep the SDK's own read timeout"; 0 and positive values are
            // passed through.
            if(readTimeout > -1) {
                builder.setReadTimeout(readTimeout);
            }
            FirebaseOptions options = builder.build();
            FirebaseApp.initializeApp(options);
        } catch (IOException e) {
            // I/O failures while reading the credentials are rethrown as an unchecked
            // BizException.
            throw new BizException("Fail to init FCM SDK", e);
        }
    }

    public FirebaseClient(String projectId, String serviceAccountKeyPath) {
        // Passes -1 so no read timeout is set.
        this(projectId, serviceAccountKeyPath, -1);
    }

    public String send(Message message) throws FirebaseMessagingException {
        // Returns the message id the service assigns.
        return FirebaseMessaging.getInstance().send(message);
    }

    public BatchResponse sendMulticast(MulticastMessage message) throws FirebaseMessagingException {
        // The BatchResponse holds one result per target token, so partial failures show up there
        // rather than as an exception.
        return FirebaseMessaging.getInstance().sendMulticast(message);
    }
}
