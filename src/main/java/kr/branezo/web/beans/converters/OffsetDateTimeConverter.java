package kr.branezo.web.beans.converters;

import java.time.OffsetDateTime;

import org.apache.commons.beanutils.converters.DateTimeConverter;

public final class OffsetDateTimeConverter extends DateTimeConverter {

	public OffsetDateTimeConverter() {
		super();
	}
	
	public OffsetDateTimeConverter(Object defaultValue) {
		super(defaultValue);
	}
	
    /**
     * Target type for DateTimeConverter; parsing, null and default handling all stay in the
     * superclass.
     */
    protected Class<?> getDefaultType() {
        return OffsetDateTime.class;
    }
}
