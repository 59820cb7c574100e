/*
 * Each call gets and initializes its own Mac instance, so calls share no state.
 */
package kr.branezo.web.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed hash for the REST credentials: HMAC-SHA256 of the text with the key, as Base64.
 */
public class AuthEncUtil {

	private static final String ALGORITHM = "HmacSHA256";

	public static String hash(String text, String key) throws Exception {
		Mac mac = Mac.getInstance(ALGORITHM);
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
		// HMAC-SHA256 always gives 32 bytes, which Base64 writes as 44 characters ending in one
		// "=".
		return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
