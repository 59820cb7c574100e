package kr.branezo.web.beans.converters;

import java.time.LocalDate;
import java.util.Date;

import kr.branezo.web.util.DateUtil;

import org.apache.commons.beanutils.converters.DateTimeConverter;

public final class LocalDateConverter extends DateTimeConverter {

	public LocalDateConverter() {
		super();
	}
	
	public LocalDateConverter(Object defaultValue) {
		super(defaultValue);
	}

    /**
     * Target type for DateTimeConverter, which keeps the null, default and to-String handling.
     */
    protected Class<?> getDefaultType() {
        return LocalDate.class;
    }

    /**
     * DateTimeConverter itself only makes java.util.Date, the java.sql types and Calendar, so a
     * Date and ISO text are converted here.
     */
    @Override
    protected <T> T convertToType(Class<T> type, Object value) throws Exception {
        return type.cast(value instanceof Date ? DateUtil.asLocalDate((Date) value) : LocalDate.parse(String.valueOf(value)));
    }
}
