package kr.branezo.web.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.github.miemiedev.mybatis.paginator.domain.PageList;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * {@code ResponseList}
 *     ListData Model
 * </pre>
 *
 * @param <T>
 * 
 */
public class ResponseList<T> extends Response<Map<String, Object>> implements Serializable {
	
	/**
	 * Serialization ID 
	 */
	private static final long serialVersionUID = -3761827727064886432L;
	/**
	 *  List Data
	 */
	private List<T> list;

	/**
	 * <pre>
	 * {@code getList }
	 *  @return the list
	 * </pre>
	 */
	public List<T> getList() {
		return list;
	}

	/**
	 * <pre>
	 * {@code setList }
	 *  listData 설정
	 * </pre>
	 * @param pList the list to set
	 */
	public void setList(List<T> pList) {
		list = pList;
		//데이터에 페이징 정보 자동 설정
		if(pList instanceof PageList<?>) {
			PageList<T> p = (PageList<T>) pList;
			this.addData("paging", p.getPaginator());
		}
	}
	
	/**
	 * Excluded from JSON. Returns 0 for lists without paging information.
	 */
	@JsonIgnore
	public int getTotalCount() {
		
		if(list instanceof PageList<?>) {
			PageList<T> p = (PageList<T>) list;
			return p.getPaginator().getTotalCount();
		}
		
		return 0;
	}

	/**
	 * <pre>
	 * {@code addData}
	 *     응답 데이터에 추가 데이터 설정.
	 * </pre>
	 * @param key
	 * @param value
	 */
	public void addData(String key, Object value) {
		Map<String, Object> m = this.getData();
		// The data map is created on first use. A value under an existing key is overwritten.
		if(m == null) {
			m = new HashMap<String, Object>();
			setData(m);
		}
		m.put(key, value);
	}
	
	/**
	 * <pre>
	 * {@code setSummary}
	 *     응답 데이터에 summary 설정
	 * </pre>
	 * @param value
	 */
	public void setSummary(Object value) {
	    Map<String, Object> m = this.getData();
	    if(m == null) {
	        m = new HashMap<String, Object>();
	        setData(m);
	    }
	    // Stored under "summary", so addData("summary", ...) replaces the same entry.
	    m.put("summary", value);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ResponseList [list=" + list + ", getResultCode()=" + getResultCode() + ", getResultMessage()="
				+ getResultMessage() + ", getDetailMessage()=" + getDetailMessage() + ", getData()=" + getData()
				+ ", toString()=" + super.toString() + ", getClass()=" + getClass() + ", hashCode()=" + hashCode()
				+ "]";
	}

}
