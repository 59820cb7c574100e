/*
 * The contract for masking a string value according to a Type.
 */
package kr.branezo.web.annotation;

public interface MaskDataStrategy {
	enum Type {
		NAME,
		TEL_NO,
		PHONE_NO,
		EMAIL,
		ADDRESS_DTL,
		CARD_NO, ACCOUNT_NO, ID_NO1, ID_NO2, ID_NO3
	}
	public String mask(Type type, String data);
}
