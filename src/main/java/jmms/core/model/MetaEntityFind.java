/*
 * Binds the operation base to the find interceptor and the query executor's find handler.
 */
package jmms.core.model;

import leap.web.api.orm.ModelQueryExecutor;
import leap.web.api.orm.ModelFindInterceptor;

public class MetaEntityFind extends MetaEntityOpBase<ModelFindInterceptor, ModelQueryExecutor.FindHandler> {

}
