package kr.branezo.web.model;

import com.github.miemiedev.mybatis.paginator.domain.Order;
import com.github.miemiedev.mybatis.paginator.domain.PageBounds;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kr.branezo.web.model.env.SystemEnv;
import kr.branezo.web.util.SystemPropertyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.RowBounds;
import org.springframework.web.util.UriUtils;

/**
 * <pre>
 * {@code Page}
 *      Paging Model
 * </pre>
 *
 *
 */
public class Page {
    
    //order 항목 형식 (fieldName 또는 fieldName.direction)
    private static final Pattern ORDER_SEGMENT = Pattern.compile("^\\s*[A-Za-z_][A-Za-z0-9_]*(\\.\\s*[A-Za-z]+)?\\s*$");
    
    //요청한 페이지번호
    private int page = 1;
    //요청한 리스트 출력갯수 
    private int limit = SystemPropertyUtil.getPropertyInt(SystemEnv.KEY_UI_PAGING_LIMIT);
    /**
     *  order 정보
     * <pre>
     *      ex) fieldName1.desc,fieldName1.asc,...
     * </pre>
     */
    private String orders;
    
    /**
     * 엑셀 다운로드용 여부
     */
    private boolean isExcel = false;
    
    /**
     * 엑셀 다운로드용 템플릿 파일명
     */
    private String template;
    
    /**
     * <pre>
     * {@code getPage }
     *  @return the page
     * </pre>
     */
    public int getPage() {
        return page;
    }

    /**
     * <pre>
     * {@code setPage }
     *  @param page the page to set
     * </pre>
     */
    public void setPage(int page) {
        this.page = page;
    }
    
    /**
     * <pre>
     * {@code getLimit }
     *  @return the limit
     * </pre>
     */
    public int getLimit() {
        return limit;
    }

    /**
     * <pre>
     * {@code setLimit }
     *  @param limit the limit to set
     * </pre>
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * <pre>
     * {@code getOrders }
     *  @return the orders
     * </pre>
     */
    public String getOrders() {
        return orders;
    }

    /**
     * <pre>
     * {@code setOrders }
     *  @param orders the orders to set
     * </pre>
     */
    public void setOrders(String orders) {
        this.orders = orders;
    }

    /**
     * <pre>
     * {@code isExcel }
     *  @return the isExcel
     * </pre>
     */
    public boolean isExcel() {
        return isExcel;
    }

    /**
     * <pre>
     * {@code setExcel }
     *  @param isExcel the isExcel to set
     * </pre>
     */
    public void setExcel(boolean isExcel) {
        this.isExcel = isExcel;
    }
    
    /**
     * <pre>
     * {@code getTemplate }
     *  @return the template
     * </pre>
     */
    public String getTemplate() {
        return template;
    }

    /**
     * <pre>
     * {@code setTemplate }
     *  @param template the template to set
     * </pre>
     */
    public void setTemplate(String template) {
        this.template = template;
    }

    /**
     * <pre>
     * {@code setup}
     *  Paging Object 설정
     * </pre>
     * @param request
     * @param template
     */
    public void setup(HttpServletRequest request, String template) {
        String path = request.getServletPath();
        // The servlet path extension decides Excel mode, ignoring case. "/list.XLSX" turns it on,
        // "/list.json" turns it off.
        String extension = UriUtils.extractFileExtension(path);
        // The template is stored whether or not the request is an Excel request.
        setTemplate(template);
        if(StringUtils.equalsAnyIgnoreCase(extension, "xls", "xlsx")) {
            setExcel(true);
        } else {
            setExcel(false);
        }
    }

    /**
     * <pre>
     * {@code getPageBounds}
     *     RowBounds 얻기
     * </pre>
     * @return
     */
    public RowBounds getPageBounds() {
        
        PageBounds pageBounds = null;
        
        //파라미터의 page객체가 excel Type이 아닐경우 페이징처리 해야 함.
        if(isExcel() == false) {
            // Normal requests are paged by page and limit. Excel requests get bounds with ordering
            // only, with no page or limit.
            pageBounds = new PageBounds(getPage(), getLimit(), Order.formString(getOrderSegments()));
        } else {
            pageBounds = new PageBounds(Order.formString(getOrderSegments()));
        }
        
        return pageBounds;
    }

    /**
     * <pre>
     * {@code getOrderSegments}
     *     형식에 맞는 order 항목만 얻기
     * </pre>
     * @return
     */
    private String getOrderSegments() {
        String value = getOrders();
        // A null or blank value is returned as is, without filtering.
        if(StringUtils.isBlank(value)) {
            return value;
        }
        StringBuilder segments = new StringBuilder();
        // Segments are split on commas, and any segment that is not "name" or "name.direction" is
        // dropped. For example, "a.desc, b;drop,c" yields "a.desc,c".
        for(String segment : value.split(",")) {
            if(ORDER_SEGMENT.matcher(segment).matches()) {
                if(segments.length() > 0) {
                    segments.append(',');
                }
                // Kept segments are trimmed, so "name . desc" keeps its inner spaces but loses the
                // outer ones.
                segments.append(segment.trim());
            }
        }
        // The result is an empty string when every segment is rejected.
        return segments.toString();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Page [page=" + page + ", limit=" + limit + ", orders=" + orders + ", isExcel=" + isExcel
                + ", template=" + template + "]";
    }

}
