/*
 * Turns an Excel cell value into a LocalDate by converting the Date that the parent converter
 * returns.
 */
package kr.branezo.web.excel.converters;

import java.util.Date;

import kr.branezo.web.util.DateUtil;

/**
 * <b>엑셀에서 로컬데이트로 데이터 컨버팅 수행</b>
 */
public class JxlsLocalDateConverter extends JxlsDateConverter {

    @Override
    public Object convert(Class type, Object value) {
        Date v = (Date) super.convert(type, value);
        // A null result from the parent is returned as null without calling DateUtil.
        if (v == null) return null;
        return DateUtil.asLocalDate(v);
    }
}
