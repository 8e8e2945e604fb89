/*
 * Declares one check of a row security op against a call's parameters.
 */
package jmms.engine.security;

import java.util.Map;

public interface RowSecurityOpChecker {

    void checkRowSecurity(RowSecurityOp op, Map<String, Object> params);

}
