/*
 * Tests call answer() before a request and last() after it, and uri() builds addresses on the port
 * the server actually bound. The handler runs on the server's own threads, so the request list is
 * locked and the answer fields are volatile.
 */
package kr.branezo.web.client;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.Headers;

import org.springframework.util.StreamUtils;

/**
 * A local HTTP server on loopback that records each request and answers with the body and
 * Content-Type last given to answer().
 */
class RecordingServer implements AutoCloseable {

	static class Request {
		String method;
		URI uri;
		Headers headers;
		byte[] body;

		/**
		 * Decodes as UTF-8; tests that send other charsets compare the raw body bytes instead.
		 */
		String body() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	final List<Request> requests = new ArrayList<>();
	private final HttpServer server;
	private volatile String contentType = "application/json";
	private volatile String answer = "{}";

	RecordingServer() throws IOException {
		// Port 0 lets the system pick a free port, which uri() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			request.uri = exchange.getRequestURI();
			request.headers = exchange.getRequestHeaders();
			request.body = StreamUtils.copyToByteArray(exchange.getRequestBody());
			synchronized (requests) {
				requests.add(request);
			}
			// The length is known before writing, so it is sent as a fixed Content-Length ahead of
			// the body.
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
	}


	void answer(String contentType, String answer) {
		this.contentType = contentType;
		this.answer = answer;
	}

	URI uri(String pathAndQuery) {
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery);
	}

	Request last() {
		synchronized (requests) {
			// Throws if nothing has been recorded yet, so call it only after a request.
			return requests.get(requests.size() - 1);
		}
	}

	@Override
	public void close() {
		// A zero delay stops at once without waiting for open exchanges.
		server.stop(0);
	}
}
