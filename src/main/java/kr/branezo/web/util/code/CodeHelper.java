/*
 * Callback that decides whether a generated code may be used; CodeGen retries until it returns
 * true.
 */
package kr.branezo.web.util.code;

public interface CodeHelper {
	boolean valid(String code);
}
