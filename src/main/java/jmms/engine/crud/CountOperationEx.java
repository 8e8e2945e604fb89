/*
 * Count operation that requires the model's "Query" read permissions before the inherited route
 * setup runs.
 */
package jmms.engine.crud;

import leap.web.api.restd.RestdContext;
import leap.web.api.restd.RestdModel;
import leap.web.api.restd.crud.CountOperation;
import leap.web.route.RouteBuilder;

/**
 * Controller operation 'Count'.
 */
public class CountOperationEx extends CountOperation {

	@Override
	protected void postConfigure(RestdContext context, RestdModel model, RouteBuilder route) {
		Utils.withPermsForRead(model, route, "Query");
		super.postConfigure(context, model, route);
	}
	
}
