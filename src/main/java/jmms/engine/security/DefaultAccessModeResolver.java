/*
 * Resolves a request's access mode from the "x-access-mode" control parameter, using the access
 * modes defined in the deployed API's metadata. postDeployApi must run before resolveAccessMode,
 * which reads the stored Api. An empty parameter yields null and an unknown name throws
 * BadRequestException. A known name becomes a SimpleAccessMode carrying the metadata's resolved
 * checker.
 */
package jmms.engine.security;

import jmms.core.Api;
import jmms.core.ApiListener;
import jmms.core.model.MetaAccessMode;
import jmms.engine.ctrl.CtrlParamGetter;

import leap.core.annotation.Inject;
import leap.lang.Strings;
import leap.web.Request;
import leap.web.exception.BadRequestException;

public class DefaultAccessModeResolver implements AccessModeResolver, ApiListener {

    public static final String ACCESS_MODE_PARAM = "x-access-mode";

    private Api api;

    @Inject
    protected CtrlParamGetter ctrlParamGetter;

    @Override
    public void postDeployApi(Api api) {
        this.api = api;
    }

    @Override
    public AccessMode resolveAccessMode(Request request) {
        String accessMode = ctrlParamGetter.getCtrlParam(ACCESS_MODE_PARAM);
        if (Strings.isEmpty(accessMode)) {
            return null;
        }

        MetaAccessMode meta = api.getMeta().getAccessModes().get(accessMode);
        if (null == meta) {
            throw new BadRequestException("Invalid access model '" + accessMode + "'");
        }

        return new SimpleAccessMode(meta.getName(), meta.getScopes(), (AccessModeChecker) meta.getResolvedChecker());
    }

    @Override
    public AccessModeChecker getAccessModeChecker(AccessMode accessMode) {
        // Only modes built by resolveAccessMode pass this cast; any other AccessMode
        // implementation throws ClassCastException.
        return ((SimpleAccessMode) accessMode).getChecker();
    }
}
