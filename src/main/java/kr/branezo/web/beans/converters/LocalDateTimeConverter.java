package kr.branezo.web.beans.converters;

import java.time.LocalDateTime;

import org.apache.commons.beanutils.converters.DateTimeConverter;

public final class LocalDateTimeConverter extends DateTimeConverter {
	
	public LocalDateTimeConverter() {
		super();
	}
	
	public LocalDateTimeConverter(Object defaultValue) {
		super(defaultValue);
	}

    /**
     * Target type for DateTimeConverter; parsing, null and default handling all stay in the
     * superclass.
     */
    protected Class<?> getDefaultType() {
        return LocalDateTime.class;
    }
}
