/*
 * Converts values to java.time.YearMonth for Commons BeanUtils by parsing their text form.
 */
package kr.branezo.web.beans.converters;

import java.time.YearMonth;

import org.apache.commons.beanutils.converters.AbstractConverter;

public class YearMonthConverter extends AbstractConverter {
	
	public YearMonthConverter() {
		super();
	}

	public YearMonthConverter(Object defaultValue) {
		super(defaultValue);
	}
	
	@Override
	protected Class<?> getDefaultType() {
		return YearMonth.class;
	}

	@Override
	protected <T> T convertToType(Class<T> type, Object value) throws Throwable {
    	// The value's text must be in ISO year-month form, such as yyyy-MM. A number or any other
    	// object goes through String.valueOf first, and any target other than YearMonth throws.
    	if (YearMonth.class.equals(type)) {
    		return type.cast(YearMonth.parse(String.valueOf(value)));
    	}
    	throw conversionException(type, value);
	}
}
