/*
 * Holds no state, and the database's rules come entirely from the Codec passed on each call, so
 * one instance serves any database.
 */
package kr.branezo.web.encoder;

import org.owasp.esapi.codecs.Codec;

/**
 * <b>SQL 값 인코더</b>
 */
public class Encoder {

    /**
     * Characters that pass every codec unchanged.
     */
    private static final char[] IMMUNE_SQL = { ' ' };

    /**
     * Encodes a value for a SQL literal by the rules of the database's codec. A null value stays
     * null.
     */
    @SuppressWarnings("unchecked")
    public String encodeForSQL(Codec codec, String input) {
        if (input == null) {
            return null;
        }
        // Codec.encode escapes each character of input by the codec's rules, skipping those listed
        // in IMMUNE_SQL.
        return codec.encode(IMMUNE_SQL, input);
    }
}
