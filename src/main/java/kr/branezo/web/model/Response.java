/*
 * Generic envelope that controllers return and that the login handler writes as JSON. All four
 * fields start null and are filled only by setters; ExampleController sets data alone, and the
 * JSON branch of the login handler does the same.
 */
package kr.branezo.web.model;

import java.io.Serializable;

/**
 * <pre>
 * {@code Response}
 *     Response Model: result code, its message, a detail message and the data
 * </pre>
 *
 * @param <T>
 */
public class Response<T> implements Serializable {

	private static final long serialVersionUID = 4386741725469237553L;

	private String resultCode;

	private String resultMessage;

	private String detailMessage;

	/**
	 * Java serialization of a Response also serializes data, so data must be Serializable or
	 * writeObject throws NotSerializableException.
	 */
	private T data;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
