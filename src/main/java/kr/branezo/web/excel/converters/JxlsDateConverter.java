/*
 * Lets the JXLS reader's DateConverter handle empty cells and passes every other value to it
 * unchanged.
 */
package kr.branezo.web.excel.converters;

import org.apache.commons.lang3.StringUtils;
import org.jxls.reader.DateConverter;

/**
 * <b>엑셀의 날짜 셀을 Date로 변환</b>
 * An empty cell arrives as null or blank text and gives null, where the JXLS DateConverter fails.
 */
public class JxlsDateConverter extends DateConverter {

    @Override
    public Object convert(Class type, Object value) {
        // Blank includes whitespace-only text, so a cell holding "  " also gives null.
        if (value == null || StringUtils.isBlank(value.toString())) return null;
        return super.convert(type, value);
    }
}
