package kr.branezo.web.beans.converters;

import java.time.LocalDate;

import org.apache.commons.beanutils.converters.DateTimeConverter;

public final class LocalDateConverter extends DateTimeConverter {

	public LocalDateConverter() {
		super();
	}
	
	public LocalDateConverter(Object defaultValue) {
		super(defaultValue);
	}

    /**
     * Target type for DateTimeConverter; parsing, null and default handling stay in the
     * superclass.
     */
    protected Class<?> getDefaultType() {
        return LocalDate.class;
    }
}
