/*
 * Turns security denials into API error responses through the injected error handler. This happens
 * when the request belongs to the current API, or for any request when the config says non-API
 * errors are handled; otherwise the chain continues. Both hooks send the context's deny message
 * when it is non-empty and the handler's default response when it is not.
 */
package jmms.engine.api;

import jmms.core.Api;
import jmms.engine.Config;

import leap.core.annotation.Inject;
import leap.lang.Strings;
import leap.lang.intercepting.State;
import leap.web.Request;
import leap.web.Response;
import leap.web.api.mvc.ApiErrorHandler;
import leap.web.security.SecurityContextHolder;
import leap.web.security.SecurityInterceptor;

public class ApiSecurityInterceptor implements SecurityInterceptor {

    @Inject
    private ApiErrorHandler handler;

    @Inject
    private Config config;

    @Override
    public State onAuthenticationDenied(Request request, Response response, SecurityContextHolder context) throws Throwable {
        if(isApi(request, context) || config.isHandleNonApiError()) {
            if(!Strings.isEmpty(context.getDenyMessage())) {
                handler.unauthorized(response, context.getDenyMessage());
            } else {
                handler.unauthorized(response);
            }

            // INTERCEPTED reports the denial as handled here, while CONTINUE leaves it to whatever
            // handles it next.
            return State.INTERCEPTED;
        }
        return State.CONTINUE;
    }

    @Override
    public State onAuthorizationDenied(Request request, Response response, SecurityContextHolder context) throws Throwable {
        if(isApi(request, context) || config.isHandleNonApiError()) {
            if(!Strings.isEmpty(context.getDenyMessage())) {
                handler.forbidden(response, context.getDenyMessage());
            } else {
                handler.forbidden(response);
            }
            return State.INTERCEPTED;
        }
        return State.CONTINUE;
    }

    /**
     * With no current API, nothing counts as API. A base path of '/' would prefix every path, so a
     * matched route is required instead. Otherwise, with base '/api', '/api' and '/api/x' count
     * but '/apix' does not.
     */
    protected boolean isApi(Request request, SecurityContextHolder context) {
        Api api = Api.current();
        if(null == api) {
            return false;
        }
        String basePath = api.getMeta().getBasePath();
        if("/".equals(basePath)) {
            return null != context.getRoute();
        } else {
            return request.getPath().equals(basePath) || request.getPath().startsWith(basePath + "/");
        }
    }

}
