/*
 * Declares an empty class with no fields, constructors or behaviour of its own.
 */
package kr.branezo.web.security.authentication.jwt;

public class AuthorizationFilter {

}
