package kr.branezo.web.model.env;

import java.util.Properties;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * <pre>
 * {@code SystemEnv}
 *  SystemEnv Model
 * </pre>
 *
 */
@Component
public class SystemEnv {
	
	/**
	 * Site Id 키 
	 */
	public static final String KEY_SITE_ID = "siteId";
	
	/**
	 * Instance Id 키
	 */
	public static final String KEY_INSTANCE_ID = "instanceId";
	
	/**
	 * UI에서 보여지는 리스트수.
	 */
	public static final String KEY_UI_PAGING_LIMIT = "ui.paging.limit";
	
	/**
	 * Environment
	 */
	@Autowired
	private Environment env;
	
	/**
	 * System Properties 객체
	 */
	@Resource(name="system")
	private Properties prop;
	
	/**
	 * <pre>
	 * {@code getSiteId }
	 *  SiteId
	 * </pre>
	 * @return
	 */
	public String getSiteId() {
		// Site and instance ids come from the Spring Environment. The paging limit comes from the
		// properties bean named "system".
		return env.getProperty(KEY_SITE_ID);
	}
	
	/**
     * <pre>
     * {@code getInstanceId }
     *  InstanceId
     * </pre>
     * @return
     */
	public String getInstanceId() {
		return env.getProperty(KEY_INSTANCE_ID);
	}
	
	/**
	 * <pre>
	 * {@code getUiPagingLimit }
	 *  UI 리스트에서 페이지당 결과 갯수 
	 * </pre>
	 * @return
	 */
	public int getUiPagingLimit() {
		// A missing key defaults to 20. A non-numeric value throws NumberFormatException.
		return Integer.parseInt(prop.getProperty(KEY_UI_PAGING_LIMIT, "20"));
	}

}
