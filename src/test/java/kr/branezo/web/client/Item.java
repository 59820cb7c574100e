/*
 * Plain two-property bean that the client tests send and receive as query parameters, form fields,
 * JSON, XML and Redis values; its no-argument constructor lets those readers build it.
 */
package kr.branezo.web.client;

public class Item {
	private String name;
	private int count;

	public Item() {
	}

	public Item(String name, int count) {
		this.name = name;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
