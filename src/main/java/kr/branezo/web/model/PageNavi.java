package kr.branezo.web.model;

import java.util.List;

/**
 * <pre>
 * {@code PageNavi}
 *  Page Navigator 
 * </pre>
 *
 */
public interface PageNavi {
	
	/**
	 * <pre>
	 * {@code getPagingHtml}
	 *       페이징 HTML 얻기
	 * </pre>
	 * 
	 * @param list
	 * @param methodName
	 * @return
	 */
    public String getPagingHtml(List<?> list, String methodName);
    /**
     * <pre>
     * {@code getPagingHtml}
     *       페이징 HTML 얻기
     * </pre>
     * @param list
     * @return
     */
    public String getPagingHtml(List<?> list);
	/**
	 * <pre>
	 * {@code getTotalCount}
	 *      PageList의 TotalCount
	 * </pre>
	 * @param list
	 * @return
	 */
    public int getTotalCount(List<?> list);
	/**
	 * <pre>
	 * {@code getCurrentPage }
	 *  Page List의 CurrentPage
	 * </pre>
	 * @param list
	 * @return
	 */
	public int getCurrentPage(List<?> list);
}
