/*
 * Declares the two role names, ROLE_USER and ROLE_ADMIN, as enum constants.
 */
package kr.branezo.web.constants;

public enum RoleConst {
    ROLE_USER, ROLE_ADMIN
}
