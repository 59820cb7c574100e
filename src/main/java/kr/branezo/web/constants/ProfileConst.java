/*
 * Declares five profile names, local through prod, as enum constants.
 */
package kr.branezo.web.constants;

public enum ProfileConst {
    local, dev, qa, stage, prod
}
