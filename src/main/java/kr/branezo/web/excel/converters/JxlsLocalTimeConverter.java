/*
 * Turns an Excel cell value into a LocalTime via the parent's Date.
 */
package kr.branezo.web.excel.converters;

import java.util.Date;

import kr.branezo.web.util.DateUtil;

/**
 * <b>엑셀에서 로컬타임으로 데이터 컨버팅 수행</b>
 */
public class JxlsLocalTimeConverter extends JxlsDateConverter {

    @Override
    public Object convert(Class type, Object value) {
        Date v = (Date) super.convert(type, value);
        // A null result from the parent is returned as null without calling DateUtil.
        if (v == null) return null;
        // Keeps only the time of day, dropping the date part of the LocalDateTime.
        return DateUtil.asLocalDateTime(v).toLocalTime();
    }
}
