/*
 * Turns an Excel cell value into a ZonedDateTime, building on the jxls reader's own DateConverter
 * rather than JxlsDateConverter.
 */
package kr.branezo.web.excel.converters;

import java.util.Date;

import kr.branezo.web.util.DateUtil;

import org.jxls.reader.DateConverter;

/**
 * <b>엑셀에서 존드데이트타임으로 데이터 컨버팅 수행</b>
 */
public class JxlsZonedDateTimeConverter extends DateConverter {

    @Override
    public Object convert(Class type, Object value) {
        Date v = (Date) super.convert(type, value);
        // A null Date is returned as null without calling DateUtil.
        if (v == null) return null;
        return DateUtil.asZonedDateTime(v);
    }
}
