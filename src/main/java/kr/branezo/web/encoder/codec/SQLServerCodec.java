/*
 * Adds no behaviour of its own, so SQL Server values are encoded exactly as OracleCodec encodes
 * them.
 */
package kr.branezo.web.encoder.codec;

import org.owasp.esapi.codecs.OracleCodec;

public class SQLServerCodec extends OracleCodec {}
