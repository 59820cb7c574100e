package kr.branezo.web.encoder.codec;

/**
 * Adds nothing to OracleCodec, so SQL Server values are encoded exactly as Oracle ones.
 */
public class SQLServerCodec extends OracleCodec {}
