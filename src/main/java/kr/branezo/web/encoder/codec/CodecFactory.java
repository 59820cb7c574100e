/*
 * Maps a DBConst value to an ESAPI Codec for encoding SQL text. Oracle and Tibero share
 * OracleCodec, MySQL gets the standard-mode MySQL codec, SQL Server gets the local subclass, and
 * DB2 gets its own codec. Five other types throw BizException.
 */
package kr.branezo.web.encoder.codec;

import kr.branezo.web.constants.DBConst;
import kr.branezo.web.exception.BizException;

import org.owasp.esapi.codecs.Codec;
import org.owasp.esapi.codecs.DB2Codec;
import org.owasp.esapi.codecs.MySQLCodec;
import org.owasp.esapi.codecs.OracleCodec;

/**
 * <b>Codec을 생성해주는 factory</b>
 */
public class CodecFactory {

    /**
     * 특정 DB 타입에 대한 Codec을 생성한다.
     * @param db DB 타입
     * @return 대상 sql 타입 엔코딩을 수행할 수 있는 Codec
     */
    public static Codec make(final DBConst db) {
        // Stays null for a null db or any DBConst value not tested below, so a caller can get null
        // back.
        Codec codec = null;
        if (db == DBConst.Oracle) {
            codec = new OracleCodec();
        } else if (db == DBConst.Tibero) {
            codec = new OracleCodec();
        } else if (db == DBConst.MySQL) {
            codec = new MySQLCodec(MySQLCodec.Mode.STANDARD);
        } else if (db == DBConst.SQLServer) {
            codec = new SQLServerCodec();
        } else if (db == DBConst.SQLServer2005) {
            throw new BizException("SQLServer2005-Encoder Not Impl !!!");
        } else if (db == DBConst.DB2) {
            codec = new DB2Codec();
        } else if (db == DBConst.Sybase) {
            throw new BizException("Sybase-Encoder Not Impl !!!");
        } else if (db == DBConst.PostgreSQL) {
            throw new BizException("PostgreSQL-Encoder Not Impl !!!");
        } else if (db == DBConst.H2) {
            throw new BizException("H2-Encoder Not Impl !!!");
        } else if (db == DBConst.HSQL) {
            throw new BizException("HSQL-Encoder Not Impl !!!");
        }
        return codec;
    }
}
