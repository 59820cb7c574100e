/*
 * Drives RestClient and XmlClient against one RecordingServer started for the whole class, then
 * reads back what actually went over the wire: raw path and query, headers and body bytes. Each
 * test sets the server's next answer before calling and checks the last recorded request
 * afterwards, so these calls must not run in parallel. The Redis test instead needs a Redis server
 * at the redis.host and redis.port system properties, by default on the local machine's usual
 * port.
 */
package kr.branezo.web.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class ClientJobsTest {

	/**
	 * Shared by all tests; its recorded requests accumulate, which is why assertions use last() or
	 * compare counts.
	 */
	private static RecordingServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new RecordingServer();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void restClientSendsBeansAsQueryParametersAndHeaders() {
		RestClient client = new RestClient(5000, null, Collections.singletonList(MediaType.APPLICATION_JSON));
		server.answer("application/json", "{\"name\":\"got\",\"count\":1}");
		// The bean's properties become query parameters appended after the query already in the
		// uri; non-ASCII characters go out as percent-encoded UTF-8 bytes, and '&' and '+' as %26
		// and %2B.
		Item item = client.getForObject(server.uri("/p%20q?x=a%20b"), new Item("김 a&b+82", 3), Item.class);
		assertEquals("got", item.getName());
		// the uri's own encoded parts go out as they are, the bean's values are encoded, '+' too
		assertEquals("/p%20q", server.last().uri.getRawPath());
		String query = server.last().uri.getRawQuery();
		assertTrue(query.startsWith("x=a%20b&"), query);
		assertTrue(query.contains("name=%EA%B9%80%20a%26b%2B82"), query);
		assertTrue(query.contains("count=3"), query);
		assertEquals("application/json", server.last().headers.getFirst("Accept"));

		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Token", "t1");
		server.answer("application/json", "[{\"name\":\"a\",\"count\":1},{\"name\":\"b\",\"count\":2}]");
		// With a ParameterizedTypeReference the JSON array binds to List<Item>; asking for
		// String.class instead returns the body text unchanged.
		List<Item> items = client.getForObject(server.uri("/items"), headers, new Item("n", 1), new ParameterizedTypeReference<List<Item>>() {});
		assertEquals("b", items.get(1).getName());
		assertEquals("t1", server.last().headers.getFirst("X-Token"));
		assertEquals("[{\"name\":\"a\",\"count\":1},{\"name\":\"b\",\"count\":2}]",
				client.getForObject(server.uri("/items"), headers, new Item("n", 1), String.class));

		// A null bean or body is refused before any request is made, so the recorded count must be
		// the same after all three calls.
		int before = server.requests.size();
		assertThrows(IllegalArgumentException.class, () -> client.getForObject(server.uri("/items"), null, Item.class));
		// The cast picks the overload that takes headers, so both GET overloads are shown to
		// reject a null bean.
		assertThrows(IllegalArgumentException.class, () -> client.getForObject(server.uri("/items"), (HttpHeaders) null, new Item(), Item.class));
		assertThrows(IllegalArgumentException.class, () -> client.postForObject(server.uri("/items"), null, Item.class));
		assertEquals(before, server.requests.size());
	}

	@Test
	void restClientPostsJsonOrFormFields() {
		RestClient json = new RestClient(5000);
		// a JSON answer labelled text/html still parses
		server.answer("text/html", "{\"name\":\"saved\",\"count\":2}");
		assertEquals("saved", json.postForObject(server.uri("/items"), new Item("a", 3), Item.class).getName());
		assertEquals("application/json", server.last().headers.getFirst("Content-Type"));
		assertEquals("{\"name\":\"a\",\"count\":3}", server.last().body());

		// Passing the form media type turns the bean into form fields, where the space becomes '+'
		// rather than the %20 used in the query string.
		json.postForObject(server.uri("/items"), MediaType.APPLICATION_FORM_URLENCODED, new Item("a b", 3), String.class);
		assertEquals("name=a+b&count=3", server.last().body());
		HttpHeaders form = new HttpHeaders();
		form.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		// A form Content-Type set in the headers has the same effect as passing the media type
		// directly.
		json.postForObject(server.uri("/items"), form, new Item("c", 4), String.class);
		assertEquals("name=c&count=4", server.last().body());

		// The second constructor argument sets the default body type, so this client sends form
		// fields without being told per call; the Content-Type is checked only by prefix, since a
		// charset may follow it.
		RestClient formClient = new RestClient(5000, MediaType.APPLICATION_FORM_URLENCODED, null);
		formClient.postForObject(server.uri("/items").toString(), new Item("d", 5), String.class);
		assertTrue(server.last().headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
		assertEquals("name=d&count=5", server.last().body());
		MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
		map.put("tag", Arrays.asList("1", "2"));
		// A MultiValueMap is sent as it is, one pair per value, so a key with two values appears
		// twice.
		formClient.postForObject(server.uri("/items"), map, String.class);
		assertEquals("tag=1&tag=2", server.last().body());
	}

	@Test
	void restClientDefaultCharsetAppliesToTextBodies() {
		RestClient client = new RestClient(5000);
		// With EUC-KR as the default, a text/plain String body is encoded in it; the raw bytes are
		// compared because body() would decode them as UTF-8.
		client.setDefaultCharset(Charset.forName("EUC-KR"));
		client.postForObject(server.uri("/text"), MediaType.TEXT_PLAIN, "한글", String.class);
		assertArrayEquals("한글".getBytes(Charset.forName("EUC-KR")), server.last().body);
	}

	@Test
	void xmlClientPostsAndReadsXmlWithItsOwnHeaders() {
		XmlClient client = new XmlClient(5000, MediaType.APPLICATION_XML, Collections.singletonList(MediaType.APPLICATION_XML));
		server.answer("text/xml", "<Item><name>back</name><count>7</count></Item>");
		Item item = client.postForObject(server.uri("/xml"), new Item("sent", 1), Item.class);
		assertEquals("back", item.getName());
		assertEquals(7, item.getCount());
		assertEquals("<Item><name>sent</name><count>1</count></Item>", server.last().body());

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		server.answer("text/html", "<Item><name>html</name><count>8</count></Item>");
		// The caller asks for JSON in both headers, yet the server receives application/xml, so
		// this client's own types replace the caller's; the answer, labelled text/html, is still
		// read as XML.
		Item html = client.exchange(server.uri("/xml"), HttpMethod.POST, new HttpEntity<String>("<Item/>", headers), Item.class).getBody();
		assertEquals("html", html.getName());
		assertEquals("application/xml", server.last().headers.getFirst("Content-Type"));
		assertEquals("application/xml", server.last().headers.getFirst("Accept"));
	}

	@Test
	void redisClientStoresJsonValuesHashesAndPipelines() {
		RedisClient<Item> redis = new RedisClient<Item>(System.getProperty("redis.host", "127.0.0.1"),
				Integer.getInteger("redis.port", 6379), 0, null, Item.class);
		// Keys left by an earlier run are removed first, so the pipeline checks below start from
		// absent keys.
		redis.delete(Arrays.asList("test:item", "test:hash", "test:p:a", "test:p:b", "test:p:c", "test:p:d"));

		redis.opsForValue().set("test:item", new Item("kim", 3));
		assertEquals("kim", redis.opsForValue().get("test:item").getName());
		redis.opsForHash().put("test:hash", "f1", new Item("lee", 4));
		assertEquals(4, ((Item) redis.opsForHash().get("test:hash", "f1")).getCount());

		// The callback runs once per element in order; returning false for "c" ends the loop, so
		// "d" is never set.
		List<Object> replies = redis.executePipelined(Arrays.asList("a", "b", "c", "d"), (RedisConnection conn, String v) -> {
			if ("c".equals(v)) {
				return false;
			}
			// These raw bytes are read back as an Item below, so values are stored as plain JSON
			// under the plain key.
			conn.stringCommands().set(("test:p:" + v).getBytes(), "{\"name\":\"p\",\"count\":0}".getBytes());
			return true;
		});
		// One reply per command issued: only a and b were set, so there are two true results and
		// none for c or d.
		assertEquals(Arrays.asList(true, true), replies);
		assertEquals("p", redis.opsForValue().get("test:p:b").getName());
		assertNull(redis.opsForValue().get("test:p:c"));
		assertFalse(redis.hasKey("test:p:d"));
	}
}
