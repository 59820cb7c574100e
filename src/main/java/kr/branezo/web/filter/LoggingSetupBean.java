/*
 * Declares no members, so it acts only as a marker type.
 */
package kr.branezo.web.filter;

public interface LoggingSetupBean {
}
