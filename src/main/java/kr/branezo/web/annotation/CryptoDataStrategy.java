/*
 * The contract for an encrypt and decrypt pair on string values.
 */
package kr.branezo.web.annotation;

public interface CryptoDataStrategy {
	public String encrypt(String data);
	public String decrypt(String data);
}
