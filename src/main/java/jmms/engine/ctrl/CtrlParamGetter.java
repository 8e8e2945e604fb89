/*
 * Looks up a named control parameter as a string, from either the current request or a given
 * servlet request.
 */
package jmms.engine.ctrl;

import javax.servlet.http.HttpServletRequest;

public interface CtrlParamGetter {

    String getCtrlParam(String name);

    String getCtrlParam(HttpServletRequest request, String name);
}
