/*
 * Builds pagination HTML from the paginator of a PageList, with one anchor per target page that
 * calls a named JavaScript function with that page number. The count getters return 0 for any
 * other list, but building HTML throws BizException instead. slidersCount sets how many numbered
 * links are shown around the current page.
 */
package kr.branezo.web.model;

import com.github.miemiedev.mybatis.paginator.domain.PageList;

import java.util.List;

import kr.branezo.web.exception.BizException;

/**
 * <pre>
 * {@code PageNaviImpl}
 *     PageNavi 구현체
 * </pre>
 *
 */
public class PageNaviImpl implements PageNavi {

	/**
	 * 하단 sliders 출력 갯수
	 */
	private int slidersCount;
	
	/**
	 * <pre>
	 * {@code PageNaviImpl}
	 *  default Constructor
	 * </pre>
	 */
	public PageNaviImpl() {
		// By default seven numbered page links are requested from the paginator's slider.
		slidersCount = 7;
	}
	
	/**
	 * <pre>
	 * {@code getSlidersCount }
	 *  @return the slidersCount
	 * </pre>
	 */
	public int getSlidersCount() {
		return slidersCount;
	}

	/**
	 * <pre>
	 * {@code setSlidersCount }
	 *  @param slidersCount the slidersCount to set
	 * </pre>
	 */
	public void setSlidersCount(int slidersCount) {
		// The value is not checked here; it goes straight to the paginator's slider call.
		this.slidersCount = slidersCount;
	}

	/* (non-Javadoc)
	 * @see kr.branezo.web.model.PageNavi#getPagingHtml(java.util.List, java.lang.String)
	 */
	@Override
	public String getPagingHtml(List<?> list, String methodName) {
	    
		StringBuffer htmls = new  StringBuffer(
		        "<div class='page_box'>"
		    );
		// The content is built before the wrapper is returned, so a non-PageList throws and yields
		// no partial HTML.
		htmls.append(getPagingContent(list, methodName) + "</div>");
		return htmls.toString();
	}
	
	/* (non-Javadoc)
	 * @see kr.branezo.web.model.PageNavi#getPagingHtml(java.util.List)
	 */
	@Override
    public String getPagingHtml(List<?> list) {
		// Links then call goPage(n) in the page's script.
		return getPagingHtml(list, "goPage");
	}
	
	/* (non-Javadoc)
	 * @see kr.branezo.web.model.PageNavi#getTotalCount(java.util.List)
	 */
	@Override
    public int getTotalCount(List<?> list) {

		if(list instanceof PageList) {
			PageList<?> p = (PageList<?>) list;
			return p.getPaginator().getTotalCount();
		}
		
		// A null list also ends here, because instanceof is false for null.
		return 0;

	}
    
	/* (non-Javadoc)
	 * @see kr.branezo.web.model.PageNavi#getCurrentPage(java.util.List)
	 */
	@Override
    public int getCurrentPage(List<?> list) {
		
		if(list instanceof PageList) {
			PageList<?> p = (PageList<?>) list;
			return p.getPaginator().getPage();
		}
		
		return 0;
		
	}

	/**
	 * <pre>
	 * {@code getPagingContent }
	 *  innerHTML 생성.
	 * </pre>
	 * @param list
	 * @param methodName
	 * @return
	 */
	private String getPagingContent(List<?> list, String methodName) {
		
		if(list instanceof PageList) {

			PageList<?> p = (PageList<?>) list;

			StringBuffer htmls = new StringBuffer("");
			
			//처음
			//이전
			if(!p.getPaginator().isFirstPage()) {
				// First and previous links appear only when not on page 1; for example, on page 3
				// of 10 they target pages 1 and 2.
				htmls.append("<a href='javascript:" + methodName + "(1);' page='1'>처음</a>");
				htmls.append("<a href='javascript:" + methodName + "(" + p.getPaginator().getPrePage() + ");' page='" + p.getPaginator().getPrePage() + "'>이전</a>");
			}
			// The slider gives the window of page numbers to list around the current page.
			Integer[] sliders = p.getPaginator().slider(slidersCount);
			for(Integer i : sliders) {
				// Here i is unboxed, so the page numbers are compared by value, not by object
				// identity.
				if(i == p.getPaginator().getPage()) {
					// The current page is rendered as an inert link marked with class 'on'.
					htmls.append("<a href='javascript:void(0);' class='on' page='" + i + "'>" + i + "</a>");
				} else {
					htmls.append("<a href='javascript:" + methodName + "(" + i + ");' page='" + i + "'>" + i + "</a>");
				}
			}
			//다음
			//마지막
			if(!p.getPaginator().isLastPage()) {
				// Next and last links appear only when not on the last page; on page 3 of 10 they
				// target pages 4 and 10.
				htmls.append("<a href='javascript:" + methodName + "(" + p.getPaginator().getNextPage() + ");' page='" + p.getPaginator().getNextPage() + "'>다음</a>");
				htmls.append("<a href='javascript:" + methodName + "(" + p.getPaginator().getTotalPages() + ");' page='" + p.getPaginator().getTotalPages() + "'>마지막</a>");
			}
	
				
			return htmls.toString();
			
		} 
		
		throw new BizException("PageList Type Error!!!");

	}

	
}
