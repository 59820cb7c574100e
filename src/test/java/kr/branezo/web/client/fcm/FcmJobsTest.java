/*
 * Exercises the three FCM clients: the legacy FcmV0RestClient with a server key, the v1
 * FcmRestClient with a service-account token, and FirebaseClient with the Firebase Admin message
 * types. FcmStandIn is started once for the class and records each request by path, so tests look
 * at the last entry of received() to see what their own call sent. The tests use a token
 * containing a space, or a null token, to get a failed result.
 */
package kr.branezo.web.client.fcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.firebase.messaging.BatchResponse;
import com.google.firebase.messaging.Message;
import com.google.firebase.messaging.MessagingErrorCode;
import com.google.firebase.messaging.MulticastMessage;
import com.google.firebase.messaging.Notification;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kr.branezo.web.client.fcm.v0.FcmV0Message;
import kr.branezo.web.client.fcm.v0.FcmV0Response;
import kr.branezo.web.client.fcm.v0.FcmV0RestClient;
import kr.branezo.web.client.fcm.v1.FcmError;
import kr.branezo.web.client.fcm.v1.FcmMessage;
import kr.branezo.web.client.fcm.v1.FcmRestClient;
import kr.branezo.web.exception.BizDataException;
import kr.branezo.web.stubs.FcmStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The FCM clients against the stand-in under stubs/, reached through the library's own Google
 * URLs (the test JVM's hosts file points them at this machine).
 */
class FcmJobsTest {

	/**
	 * Classpath location of the service-account key from which the v1 client and FirebaseClient
	 * obtain their bearer tokens.
	 */
	private static final String KEY = "fcm/service-account.json";
	private static FcmStandIn fcm;

	@BeforeAll
	static void start() throws Exception {
		// Loads its certificate from a PKCS#12 keystore under stubs.
		fcm = new FcmStandIn("stubs/fcm-standin.p12", "changeit".toCharArray());
	}

	@AfterAll
	static void stop() {
		fcm.close();
	}

	/**
	 * Builds a v1 request body with a notification and one data entry; a null token is passed to
	 * provoke the error path.
	 */
	private static FcmMessage message(String token) {
		FcmMessage.Notification notification = new FcmMessage.Notification();
		notification.setTitle("Hello");
		notification.setBody("World");
		FcmMessage.Message message = new FcmMessage.Message();
		message.setToken(token);
		message.setNotification(notification);
		message.setData(Collections.singletonMap("k", "v"));
		FcmMessage body = new FcmMessage();
		body.setMessage(message);
		return body;
	}

	@Test
	void legacyClientSendsWithTheServerKey() {
		FcmV0Message message = new FcmV0Message();
		message.setRegistrationIds(Arrays.asList("token-1", "bad token"));
		FcmV0Message.Notification notification = new FcmV0Message.Notification();
		notification.setTitle("Hello");
		message.setNotification(notification);

		FcmV0Response response = new FcmV0RestClient("server-key").send(message);

		// One success and one failure, with results in the order of the registration IDs: the
		// first gets a message id, the second an InvalidRegistration error.
		assertEquals(1, response.getSuccess());
		assertEquals(1, response.getFailure());
		assertNotNull(response.getResults().get(0).getMessageId());
		assertEquals("InvalidRegistration", response.getResults().get(1).getError());
		List<FcmStandIn.Received> sent = fcm.received("/fcm/send");
		// The legacy API authenticates with "key=" followed by the server key, and the body uses
		// the snake_case name registration_ids.
		assertEquals("key=server-key", sent.get(sent.size() - 1).headers.get("authorization"));
		assertTrue(sent.get(sent.size() - 1).body.contains("\"registration_ids\":[\"token-1\",\"bad token\"]"));
	}

	@Test
	void v1ClientSendsWithAServiceAccountToken() {
		FcmRestClient client = new FcmRestClient("test-project", KEY);
		String name = client.send(message("token-1")).getName();
		assertTrue(name.startsWith("projects/test-project/messages/"), name);
		List<FcmStandIn.Received> sent = fcm.received("/v1/projects/test-project/messages:send");
		FcmStandIn.Received last = sent.get(sent.size() - 1);
		// The v1 client sends a bearer token obtained for the service account instead of a key.
		assertTrue(last.headers.get("authorization").startsWith("Bearer ya29.standin-"));
		assertTrue(last.body.startsWith("{\"message\":{\"token\":\"token-1\",\"notification\":{\"title\":\"Hello\",\"body\":\"World\"}"), last.body);

		// An error answer is not returned as a value: it is thrown as BizDataException carrying
		// the parsed FcmError, here status INVALID_ARGUMENT with code 400.
		BizDataException e = assertThrows(BizDataException.class, () -> client.send(message(null)));
		assertEquals("FCM ERROR", e.getMessage());
		assertEquals("INVALID_ARGUMENT", ((FcmError) e.getData()).getError().getStatus());
		assertEquals(400, ((FcmError) e.getData()).getError().getCode());
	}

	@Test
	void firebaseClientSendsAndMulticasts() throws Exception {
		FirebaseClient client = new FirebaseClient("test-project", KEY);
		String name = client.send(Message.builder().setToken("token-1")
				.setNotification(Notification.builder().setTitle("Hello").build()).build());
		assertTrue(name.startsWith("projects/test-project/messages/"), name);

		// Three tokens give three responses in token order: two succeed and the last fails with
		// INVALID_ARGUMENT.
		BatchResponse batch = client.sendMulticast(MulticastMessage.builder()
				.addAllTokens(Arrays.asList("token-1", "token-2", "bad token")).putData("k", "v").build());
		assertEquals(2, batch.getSuccessCount());
		assertEquals(1, batch.getFailureCount());
		assertTrue(batch.getResponses().get(1).getMessageId().startsWith("projects/test-project/messages/"));
		assertEquals(MessagingErrorCode.INVALID_ARGUMENT,
				batch.getResponses().get(2).getException().getMessagingErrorCode());
		// All three messages travel in a single batch request rather than one request each.
		assertEquals(1, fcm.received("/batch").size());
	}
}
