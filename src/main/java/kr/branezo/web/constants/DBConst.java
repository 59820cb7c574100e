/*
 * Declares ten database product names as enum constants.
 */
package kr.branezo.web.constants;

public enum DBConst {
    Oracle, Tibero, MySQL, SQLServer, SQLServer2005, DB2, Sybase, PostgreSQL, H2, HSQL
}
