/*
 * Holds one Properties object in a static field, so any code can read it statically once some
 * instance's setProp has run. Lookups throw BizException when nothing is set, the set is empty or
 * the key is absent.
 */
package kr.branezo.web.util;

import java.util.Properties;

import kr.branezo.web.exception.BizException;

public class PropertyUtil {

	private static Properties PROP;
	
	public void setProp(Properties prop) {
		PROP = prop;
	}
	
	public static String getProperty(String key) {
		if(PROP != null && !PROP.isEmpty() && PROP.containsKey(key)) {
			return PROP.getProperty(key);
		}
		throw new BizException("Property[=" + key + "] Not Found!!!");
	}
	
	public static int getPropertyInt(String key) {
		// A non-numeric value throws NumberFormatException.
		return Integer.parseInt(getProperty(key));
	}
	
}
