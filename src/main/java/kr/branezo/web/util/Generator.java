/*
 * Builds identifiers from the prefix, the current epoch milliseconds, the delimiter, unique, a
 * zero-padded sequence and the suffix. The sequence is shared by all callers and advanced under a
 * lock; it counts up from 1 and wraps to 0 once it reaches limit.
 */
package kr.branezo.web.util;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class Generator {

	/**
	 * Empty by default, so nothing appears between the delimiter and the sequence.
	 */
	private String unique = "";
	
	private int size = 5;
	
	private int limit = 100000;
	
	private String delimiter = "_";
	
	private int sequence=0;
	
	private Object monitor = new Object();

	public String getUnique() {
		return unique;
	}

	public void setUnique(String unique) {
		this.unique = unique;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	
	public String gen(String prefix, String suffix) {
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		long seq = 0;
		// Increment, wrap and read happen together, so no two concurrent callers read the same
		// sequence value before a wrap.
		synchronized(monitor) {
			sequence++;
			if(sequence >= limit){
				sequence = 0;
	    	}
			seq = sequence;
		}
		sb.append(System.currentTimeMillis() + "");
		sb.append(delimiter);
		sb.append(unique);
		// leftPad pads but never truncates; with the defaults of size 5 and limit 100000, the
		// largest value 99999 fits exactly, and 42 becomes "00042".
		sb.append(StringUtils.leftPad(seq + "", size, "0"));
		sb.append(suffix);
		return sb.toString();
	}
}
