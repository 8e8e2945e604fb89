/*
 * Adds write permissions tagged "Update" to the replace route before the standard configuration
 * runs.
 */
package jmms.engine.crud;

import leap.web.api.restd.RestdContext;
import leap.web.api.restd.RestdModel;
import leap.web.api.restd.crud.ReplaceOperation;
import leap.web.route.RouteBuilder;

public class ReplaceOperationEx extends ReplaceOperation {

    @Override
    protected void postConfigure(RestdContext context, RestdModel model, RouteBuilder route) {
        Utils.withPermsForWrite(model, route, "Update");
        super.postConfigure(context, model, route);
    }
}
