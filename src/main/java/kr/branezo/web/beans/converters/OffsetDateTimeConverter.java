package kr.branezo.web.beans.converters;

import java.time.OffsetDateTime;
import java.util.Date;

import kr.branezo.web.util.DateUtil;

import org.apache.commons.beanutils.converters.DateTimeConverter;

public final class OffsetDateTimeConverter extends DateTimeConverter {

	public OffsetDateTimeConverter() {
		super();
	}
	
	public OffsetDateTimeConverter(Object defaultValue) {
		super(defaultValue);
	}
	
    /**
     * Target type for DateTimeConverter, which keeps the null, default and to-String handling.
     */
    protected Class<?> getDefaultType() {
        return OffsetDateTime.class;
    }

    /**
     * DateTimeConverter itself only makes java.util.Date, the java.sql types and Calendar, so a
     * Date and ISO text are converted here.
     */
    @Override
    protected <T> T convertToType(Class<T> type, Object value) throws Exception {
        return type.cast(value instanceof Date ? DateUtil.asOffsetDateTime((Date) value) : OffsetDateTime.parse(String.valueOf(value)));
    }
}
