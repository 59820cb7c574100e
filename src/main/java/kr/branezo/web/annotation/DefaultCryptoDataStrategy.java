/*
 * Encrypts and decrypts strings with CryptoUtil, using one key taken from the auth.key system
 * property. Any failure is logged and rethrown as BizException.
 */
package kr.branezo.web.annotation;

import kr.branezo.web.exception.BizException;
import kr.branezo.web.util.CryptoUtil;
import kr.branezo.web.util.SystemPropertyUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCryptoDataStrategy implements CryptoDataStrategy {

	private static final Logger log = LoggerFactory.getLogger(DefaultCryptoDataStrategy.class);

	/**
	 * Read once when the class loads and shared by every instance, so changing the property later
	 * has no effect.
	 */
	private static final String KEY = SystemPropertyUtil.getProperty("auth.key");

	@Override
	public String encrypt(String plainText) {
		try {
			return CryptoUtil.encrypt(plainText, KEY);
		} catch (Exception e) {
			log.error("Encrypt Err", e);
			throw new BizException("Encrypt Err : " + e.getMessage());
		}
	}

	@Override
	public String decrypt(String cipherText) {
		try {
			return CryptoUtil.decrypt(cipherText, KEY);
		} catch (Exception e) {
			// The logged message includes the cipher text that failed.
			log.error("Decrypt Err [" + cipherText + "]", e);
			throw new BizException("Decrypt Err : " + e.getMessage());
		}
	}
}
