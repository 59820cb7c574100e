/*
 * Escapes a value for SQL using the codec that CodecFactory picks for a database type; the string
 * overload first looks up that type by business key.
 */
package kr.branezo.web.util;

import kr.branezo.web.constants.DBConst;
import kr.branezo.web.encoder.Encoder;
import kr.branezo.web.encoder.codec.CodecFactory;

public class EncodeUtil {
	
	public static String encodeForSql(DBConst db, String param) {
		Encoder encoder = new Encoder();
		return encoder.encodeForSQL(CodecFactory.make(db), param);
	}
	
	public static String encodeForSql(String biz, String param) {
		// For example, biz "main" reads jdbc.main.database; a value that is not a DBConst name
		// makes valueOf throw IllegalArgumentException.
		return encodeForSql(DBConst.valueOf(SystemPropertyUtil.getDBType(biz)), param);
	}
	
}
