/*
 * encrypt runs UTF-8, then AES, then Base64, and decrypt undoes the same steps in reverse, so the
 * two are inverses for the same key text. Each call derives the key and builds a new Cipher, so
 * nothing is kept between calls.
 */
package kr.branezo.web.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC over the SHA-256 of the key text, written as Base64. The IV comes from the key, so
 * one plain text always gives the same cipher text: a parameter encrypted by CryptoPlugin still
 * matches the stored column in a where clause. A null value stays null.
 */
public class CryptoUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static String encrypt(String plainText, String key) throws Exception {
		if (plainText == null) {
			return null;
		}
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		// PKCS5 padding rounds up to whole 16-byte blocks, so 5 bytes of text give 16 bytes (24
		// Base64 characters) and 16 bytes give 32 (44 characters).
		return Base64.getEncoder().encodeToString(encrypted);
	}

	public static String decrypt(String cipherText, String key) throws Exception {
		if (cipherText == null) {
			return null;
		}
		// Text that is not Base64 throws IllegalArgumentException, and a different key mostly
		// fails the padding check with BadPaddingException.
		byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(cipherText));
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// SHA-256 always yields 32 bytes, an AES-256 key, whatever the length of the key text.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// CBC needs a 16-byte IV, taken here as the first 16 bytes of the same hash.
		cipher.init(mode, new SecretKeySpec(hash, "AES"), new IvParameterSpec(Arrays.copyOf(hash, 16)));
		return cipher;
	}
}
