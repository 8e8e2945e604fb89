/*
 * Resolves control parameters from the current or a supplied servlet request. It tries the request
 * parameter first, then the header, then a cookie, and a cookie is read only if the injected
 * config allows it.
 */
package jmms.engine.ctrl;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import jmms.engine.Config;

import leap.core.annotation.Inject;
import leap.web.Request;

public class DefaultCtrlParamGetter implements CtrlParamGetter {

    @Inject
    protected Config config;

    @Override
    public String getCtrlParam(String name) {
        // Outside a request there is nothing to read, so this returns null rather than failing.
        Request request = Request.tryGetCurrent();
        if(null == request) {
            return null;
        }
        return getCtrlParam(request.getServletRequest(), name);
    }

    @Override
    public String getCtrlParam(HttpServletRequest request, String name) {
        // Only a null means absent, so an empty parameter value stops the search.
        String v = request.getParameter(name);
        if(null == v) {
            v = request.getHeader(name);
        }
        // If a name is present both as a header and as a cookie, the header value wins.
        if(null == v && config.isAllowCookieCtrlParams()) {
            Cookie[] cookies = request.getCookies();
            if(null != cookies) {
                for(Cookie cookie : cookies) {
                    if(cookie.getName().equals(name)) {
                        v = cookie.getValue();
                        // Only the first cookie with a matching name is used.
                        break;
                    }
                }
            }
        }
        return v;
    }

}
