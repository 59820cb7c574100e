package kr.branezo.web.dao.mybatis.paging.dialect;

import com.github.miemiedev.mybatis.paginator.dialect.Dialect;
import com.github.miemiedev.mybatis.paginator.domain.Order;
import com.github.miemiedev.mybatis.paginator.domain.PageBounds;

import java.util.List;

import org.apache.ibatis.mapping.MappedStatement;

/**
 * In the page, sort and count SQL, this keeps or removes the section wrapped in the excel
 * markers.
 */
public class CommDialect extends Dialect {

    public static final String PREFIX_EXCEL = "[__IF_EXCEL__[";
    private static final String SUFFIX_EXCEL = "]__IF_EXCEL__]";

    public CommDialect(MappedStatement mappedStatement, Object parameterObject, PageBounds pageBounds) {
        super(mappedStatement, parameterObject, pageBounds);
    }

    /**
     * getSortString runs only when there are orders, so the page SQL is handled here as well.
     */
    @Override
    public String getPageSQL() {
        return geneSql(super.getPageSQL());
    }

    @Override
    protected String getSortString(String sql, List<Order> orders) {
        return super.getSortString(geneSql(sql), orders);
    }

    @Override
    protected String getCountString(String sql) {
        return super.getCountString(geneSql(sql));
    }

    /**
     * 엑셀용크기 핸들링
     */
    public String geneSql(String sql) {
        // Only the first marker pair is handled. A prefix without a suffix leaves the SQL
        // unchanged.
        StringBuffer buffer = new StringBuffer(sql);
        int startPos = buffer.indexOf(PREFIX_EXCEL);
        if (startPos != -1) {
            int endPos = buffer.indexOf(SUFFIX_EXCEL);
            if (endPos != -1) {
                // Offset 0 with limit Integer.MAX_VALUE means an unbounded (excel) query. Then
                // only the markers are removed, so "[__IF_EXCEL__[ A ]__IF_EXCEL__]" becomes " A
                // ". Otherwise the whole section is removed and the result is "".
                if (pageBounds.getOffset() == 0 && pageBounds.getLimit() == Integer.MAX_VALUE) {
                    // The suffix is deleted first so that startPos still points at the prefix.
                    buffer.delete(endPos, endPos + SUFFIX_EXCEL.length());
                    buffer.delete(startPos, startPos + PREFIX_EXCEL.length());
                } else {
                    // 페이징 제한이 있는 경우 엑셀용 SQL 은 제거
                    buffer.delete(startPos, endPos + SUFFIX_EXCEL.length());
                }
            }
        }
        return buffer.toString();
    }

}
