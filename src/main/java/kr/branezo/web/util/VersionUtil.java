/*
 * Static shortcuts that parse the first version string with Version.parse and ask the result how
 * it compares with the second. isGreaterThan parses both strings itself, while the other methods
 * pass the second string straight to Version's own comparison methods.
 */
package kr.branezo.web.util;

import kr.branezo.web.model.Version;

public class VersionUtil {

	public static boolean isGreaterThan(String version, String version2) {
		Version v = Version.parse(version);
		return v.isGreaterThan(Version.parse(version2));
	}
	
	public static boolean isGreaterThanOrEqualTo(String version, String version2) {
		Version v = Version.parse(version);
		return v.isGreaterThanOrEqualTo(version2);
	}
	
	public static boolean is(String version, String version2) {
		Version v = Version.parse(version);
		return v.is(version2);
	}
	
	public static boolean isLessThan(String version, String version2) {
		Version v = Version.parse(version);
		return v.isLessThan(version2);
	}
	
	public static boolean isLessThanOrEqualTo(String version, String version2) {
		Version v = Version.parse(version);
		return v.isLessThanOrEqualTo(version2);
	}
	
}
