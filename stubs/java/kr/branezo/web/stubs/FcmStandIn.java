// Stand-in for Google's FCM and OAuth token endpoints, for the tests only: Google cannot be reached here.
package kr.branezo.web.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.springframework.util.StreamUtils;

/**
 * An HTTPS server on 127.0.0.1:443 with the certificate of stubs/fcm-standin.p12 (for
 * fcm.googleapis.com and oauth2.googleapis.com, which stubs/hosts points here):
 * <ul>
 * <li>POST /token: a JWT bearer grant gets a new access token, which is remembered;</li>
 * <li>POST /v1/projects/{id}/messages:send: needs a remembered token, a message with a token, topic
 * or condition, and a well-formed token; answers the message's new name;</li>
 * <li>POST /fcm/send: the legacy send with "Authorization: key=...", one result per registration
 * id;</li>
 * <li>POST /batch: multipart/mixed messages:send requests, answered part by part.</li>
 * </ul>
 * Every request is kept in {@link #received}.
 */
public class FcmStandIn implements AutoCloseable {

	/** A received request. */
	public static class Received {
		public final String method;
		public final String path;
		public final Map<String, String> headers;
		public final String body;

		Received(String method, String path, Map<String, String> headers, String body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
		}
	}

	/** What one send answers: an HTTP status and a JSON body. */
	private static class Answer {
		final int status;
		final String json;

		Answer(int status, String json) {
			this.status = status;
			this.json = json;
		}
	}

	private static final Pattern SEND_PATH = Pattern.compile("/v1/projects/([^/]+)/messages:send");
	/** Registration tokens are made of these characters; FCM refuses others as malformed. */
	private static final Pattern WELL_FORMED_TOKEN = Pattern.compile("[A-Za-z0-9_:\\-]+");

	public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
	private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
	private final AtomicLong ids = new AtomicLong(1000);
	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpsServer server;

	public FcmStandIn(String keyStore, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(keyStore))) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> headers = new HashMap<>();
		exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
		String body = new String(StreamUtils.copyToByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		received.add(new Received(exchange.getRequestMethod(), path, headers, body));
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				reply(exchange, 405, "text/plain", "POST only");
			} else if (path.equals("/token")) {
				token(exchange, body);
			} else if (path.equals("/fcm/send")) {
				legacySend(exchange, headers, body);
			} else if (path.equals("/batch")) {
				batch(exchange, headers, body);
			} else if (SEND_PATH.matcher(path).matches()) {
				Answer answer = send(path, headers, body);
				reply(exchange, answer.status, "application/json; charset=UTF-8", answer.json);
			} else {
				reply(exchange, 404, "text/plain", "Not Found");
			}
		} catch (RuntimeException e) {
			reply(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private void token(HttpExchange exchange, String body) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String assertion = form.get("assertion");
		// Only the grant type and the three dot-separated parts of the assertion are checked. The
		// JWT's signature, issuer, audience and times are never verified, whereas Google's token
		// endpoint refuses an assertion that fails any of these.
		if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))
				|| assertion == null || assertion.split("\\.").length != 3) {
			reply(exchange, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid JWT.\"}");
			return;
		}
		String token = "ya29.standin-" + UUID.randomUUID();
		issuedTokens.add(token);
		ObjectNode answer = mapper.createObjectNode();
		answer.put("access_token", token);
		answer.put("token_type", "Bearer");
		// Tokens stay in issuedTokens until the stub closes, so they keep working after the
		// reported 3600 seconds, unlike Google's access tokens, which expire.
		answer.put("expires_in", 3600);
		reply(exchange, 200, "application/json; charset=UTF-8", answer.toString());
	}

	/** FCM's error shape; a refused message also names its FCM error code in the details. */
	private static String error(int code, String status, String message) {
		String details = code == 400 ? ",\"details\":[{\"@type\":\"type.googleapis.com/google.firebase.fcm.v1.FcmError\",\"errorCode\":\""
				+ status + "\"}]" : "";
		return "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\",\"status\":\"" + status + "\"" + details + "}}";
	}

	/** One v1 messages:send request. */
	private Answer send(String path, Map<String, String> headers, String body) throws IOException {
		String auth = headers.getOrDefault("authorization", "");
		if (!auth.startsWith("Bearer ") || !issuedTokens.contains(auth.substring(7))) {
			return new Answer(401, error(401, "UNAUTHENTICATED", "Request had invalid authentication credentials."));
		}
		JsonNode message = mapper.readTree(body).path("message");
		JsonNode token = message.path("token");
		if (token.isMissingNode() && message.path("topic").isMissingNode() && message.path("condition").isMissingNode()) {
			return new Answer(400, error(400, "INVALID_ARGUMENT", "Recipient of the message is not set."));
		}
		// Any token that matches WELL_FORMED_TOKEN is accepted. Unlike FCM, the stub never answers
		// UNREGISTERED or NOT_FOUND for a token that no device holds. It also does not refuse a
		// message that names more than one of token, topic and condition.
		if (!token.isMissingNode() && !WELL_FORMED_TOKEN.matcher(token.asText()).matches()) {
			return new Answer(400, error(400, "INVALID_ARGUMENT", "The registration token is not a valid FCM registration token"));
		}
		Matcher m = SEND_PATH.matcher(path);
		m.matches();
		return new Answer(200, "{\"name\":\"projects/" + m.group(1) + "/messages/" + ids.incrementAndGet() + "\"}");
	}

	private void legacySend(HttpExchange exchange, Map<String, String> headers, String body) throws IOException {
		// Any non-empty key passes here, while the real legacy endpoint answers 401 for a server
		// key it does not recognise.
		if (!headers.getOrDefault("authorization", "").matches("key=.+")) {
			reply(exchange, 401, "text/plain", "Unauthorized");
			return;
		}
		JsonNode request = mapper.readTree(body);
		List<String> targets = new ArrayList<>();
		if (request.has("to")) {
			targets.add(request.get("to").asText());
		}
		request.path("registration_ids").forEach(id -> targets.add(id.asText()));
		ObjectNode answer = mapper.createObjectNode();
		answer.put("multicast_id", ids.incrementAndGet());
		ArrayNode results = answer.putArray("results");
		int success = 0;
		for (String target : targets) {
			ObjectNode result = results.addObject();
			if (WELL_FORMED_TOKEN.matcher(target).matches()) {
				result.put("message_id", "0:" + ids.incrementAndGet());
				success++;
			} else {
				result.put("error", "InvalidRegistration");
			}
		}
		answer.put("success", success);
		answer.put("failure", targets.size() - success);
		answer.put("canonical_ids", 0);
		reply(exchange, 200, "application/json; charset=UTF-8", answer.toString());
	}

	/** Each part holds one HTTP request: its request line, headers, a blank line and the body. */
	private void batch(HttpExchange exchange, Map<String, String> headers, String body) throws IOException {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(headers.getOrDefault("content-type", ""));
		if (!b.find()) {
			reply(exchange, 400, "text/plain", "multipart/mixed with a boundary expected");
			return;
		}
		String boundary = "--" + b.group(1);
		String answerBoundary = "batch_" + UUID.randomUUID().toString().replace("-", "");
		StringBuilder answer = new StringBuilder();
		int part = 0;
		for (String section : body.split(Pattern.quote(boundary))) {
			int start = section.indexOf("\r\n\r\n");
			if (start < 0) {
				continue;
			}
			String inner = section.substring(start + 4);
			int headerEnd = inner.indexOf("\r\n\r\n");
			String[] lines = inner.substring(0, headerEnd).split("\r\n");
			Map<String, String> innerHeaders = new HashMap<>();
			for (int i = 1; i < lines.length; i++) {
				String[] kv = lines[i].split(":", 2);
				innerHeaders.put(kv[0].trim().toLowerCase(), kv[1].trim());
			}
			if (!innerHeaders.containsKey("authorization")) {
				innerHeaders.put("authorization", headers.getOrDefault("authorization", ""));
			}
			String path = URI.create(lines[0].split(" ")[1]).getPath();
			Answer a = send(path, innerHeaders, inner.substring(headerEnd + 4).trim());
			byte[] json = a.json.getBytes(StandardCharsets.UTF_8);
			answer.append("--").append(answerBoundary).append("\r\n")
				.append("Content-Type: application/http\r\n")
				.append("Content-ID: response-").append(++part).append("\r\n\r\n")
				.append("HTTP/1.1 ").append(a.status).append(a.status == 200 ? " OK" : " Error").append("\r\n")
				.append("Content-Type: application/json; charset=UTF-8\r\n")
				.append("Content-Length: ").append(json.length).append("\r\n\r\n")
				.append(a.json).append("\r\n");
		}
		answer.append("--").append(answerBoundary).append("--\r\n");
		reply(exchange, 200, "multipart/mixed; boundary=" + answerBoundary, answer.toString());
	}


	private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** The requests received on a path. */
	public List<Received> received(String path) {
		List<Received> list = new ArrayList<>();
		synchronized (received) {
			for (Received r : received) {
				if (r.path.equals(path)) {
					list.add(r);
				}
			}
		}
		return list;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
