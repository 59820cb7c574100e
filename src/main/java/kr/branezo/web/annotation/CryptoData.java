/*
 * Marks a field with the CryptoDataStrategy class that encrypts and decrypts its value, and keeps
 * the mark at runtime.
 */
package kr.branezo.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.FIELD})
@Retention(value=RetentionPolicy.RUNTIME)
public @interface CryptoData {
	Class<? extends CryptoDataStrategy> value();
}
