/*
 * Turns an Excel cell value into an OffsetTime, building on the jxls reader's own DateConverter
 * rather than JxlsDateConverter.
 */
package kr.branezo.web.excel.converters;

import java.util.Date;

import kr.branezo.web.util.DateUtil;

import org.jxls.reader.DateConverter;

/**
 * <b>엑셀에서 오프셋타임으로 데이터 컨버팅 수행</b>
 */
public class JxlsOffsetTimeConverter extends DateConverter {

    @Override
    public Object convert(Class type, Object value) {
        Date v = (Date) super.convert(type, value);
        if (v == null) return null;
        // Keeps only the time and offset, dropping the date.
        return DateUtil.asOffsetDateTime(v).toOffsetTime();
    }
}
