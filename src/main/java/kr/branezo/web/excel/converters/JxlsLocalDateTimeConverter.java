/*
 * Turns an Excel cell value into a LocalDateTime by converting the Date that the parent converter
 * returns.
 */
package kr.branezo.web.excel.converters;

import java.util.Date;

import kr.branezo.web.util.DateUtil;

/**
 * <p>엑셀에서 로컬데이트타임으로 데이터 컨버팅 수행</p>
 */
public class JxlsLocalDateTimeConverter extends JxlsDateConverter {

    @Override
    public Object convert(Class type, Object value) {
        Date v = (Date) super.convert(type, value);
        // A null result from the parent is returned as null without calling DateUtil.
        if (v == null) return null;
        return DateUtil.asLocalDateTime(v);
    }
}
