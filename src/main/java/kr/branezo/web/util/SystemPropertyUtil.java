/*
 * Static holder for system properties, filled by setProp on a configured instance. setProp also
 * writes the active profile name and, when present, the site and instance ids into the same
 * Properties object. Lookups without a default throw BizException when nothing is set, the set is
 * empty or the key is absent, while the overloads with a default return it instead. getDBType
 * reads jdbc.<biz>.database.
 */
package kr.branezo.web.util;

import java.util.Properties;

import kr.branezo.web.exception.BizException;
import kr.branezo.web.model.env.Profile;
import kr.branezo.web.model.env.SystemEnv;

import org.springframework.beans.factory.annotation.Autowired;

public class SystemPropertyUtil {

	public static final String KEY_PROFILE = "profile";
	
	public static final String KEY_DB_TYPE = "jdbc.%s.database";
	
	private static Properties PROP = null;
	
	@Autowired
	private SystemEnv env;
	
	@Autowired
	private Profile profile;
	
	/**
	 * Keeps and mutates the object passed in, so the caller's Properties also gain these keys;
	 * profile and env are dereferenced here, so they must already be injected.
	 */
	public void setProp(Properties prop) {
		PROP = prop;
		// Any existing "profile" entry is overwritten.
		PROP.setProperty(KEY_PROFILE, profile.getProfile().name());
		if(env.getSiteId() != null) {
			PROP.setProperty(SystemEnv.KEY_SITE_ID, env.getSiteId());
		}
		if(env.getInstanceId() != null) {
			PROP.setProperty(SystemEnv.KEY_INSTANCE_ID, env.getInstanceId());
		}
	}
	
	public static String getProperty(String key) {
		if(PROP != null && !PROP.isEmpty() && PROP.containsKey(key)) {
			return PROP.getProperty(key);
		}
		throw new BizException("Property[=" + key + "] Not Found!!!");
	}
	
	public static String getProperty(String key, String def) {
		if(PROP != null && !PROP.isEmpty() && PROP.containsKey(key)) {
			return PROP.getProperty(key);
		}
		return def;
	}
	
	public static int getPropertyInt(String key) {
		if(PROP != null && !PROP.isEmpty() && PROP.containsKey(key)) {
			return Integer.parseInt(getProperty(key));
		}
		throw new BizException("Property[=" + key + "] Not Found!!!");
	}
	
	public static int getPropertyInt(String key, int def) {
		// A present but non-numeric value still throws NumberFormatException; the default applies
		// only to a missing key.
		if(PROP != null && !PROP.isEmpty() && PROP.containsKey(key)) {
			return Integer.parseInt(getProperty(key));
		}
		return def;
	}
	
	public static String getDBType(String biz) {
		// For example, biz "main" reads key jdbc.main.database.
		return getProperty(String.format(KEY_DB_TYPE, biz));
	}
	
}
