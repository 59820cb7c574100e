/*
 * Converts values to java.time.ZoneId for Commons BeanUtils from their text form.
 */
package kr.branezo.web.beans.converters;

import java.time.ZoneId;

import org.apache.commons.beanutils.converters.AbstractConverter;

public class ZoneIdConverter extends AbstractConverter {
	
	public ZoneIdConverter() {
		super();
	}

	public ZoneIdConverter(Object defaultValue) {
		super(defaultValue);
	}
	
	@Override
	protected Class<?> getDefaultType() {
		return ZoneId.class;
	}

	@Override
	protected <T> T convertToType(Class<T> type, Object value) throws Throwable {
    	// ZoneId.of takes region ids or offsets, such as "UTC" or "+09:00". An unknown id makes it
    	// throw, and any target other than ZoneId throws too.
    	if (ZoneId.class.equals(type)) {
    		return type.cast(ZoneId.of(String.valueOf(value)));
    	}
    	throw conversionException(type, value);
	}
}
