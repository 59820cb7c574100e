/*
 * Converts values to java.time.Year for Commons BeanUtils by parsing their text form.
 */
package kr.branezo.web.beans.converters;

import java.time.Year;

import org.apache.commons.beanutils.converters.AbstractConverter;

public final class YearConverter extends AbstractConverter {

	public YearConverter() {
		super();
	}
	
	public YearConverter(Object defaultValue) {
		super(defaultValue);
	}
	
    protected Class<?> getDefaultType() {
        return Year.class;
    }
    
    /**
     * Any value is turned into text first, so a number and a string parse the same way. Any target
     * other than Year throws.
     */
    protected <T> T convertToType(Class<T> type, Object value) throws Throwable {
    	if (Year.class.equals(type)) {
    		return type.cast(Year.parse(String.valueOf(value)));
    	}
    	throw conversionException(type, value);
    }
}
