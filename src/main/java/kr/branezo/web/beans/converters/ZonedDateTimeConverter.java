package kr.branezo.web.beans.converters;

import java.time.ZonedDateTime;

import org.apache.commons.beanutils.converters.DateTimeConverter;

public final class ZonedDateTimeConverter extends DateTimeConverter {
	
	public ZonedDateTimeConverter() {
		super();
	}
	
	public ZonedDateTimeConverter(Object defaultValue) {
		super(defaultValue);
	}
	
    /**
     * Target type for DateTimeConverter; parsing, null and default handling all stay in the
     * superclass.
     */
    protected Class<?> getDefaultType() {
        return ZonedDateTime.class;
    }
}
