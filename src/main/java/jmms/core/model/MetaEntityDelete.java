/*
 * Binds the operation base to the delete interceptor and delete handler types.
 */
package jmms.core.model;

import leap.web.api.orm.ModelDeleteExecutor;
import leap.web.api.orm.ModelDeleteInterceptor;

public class MetaEntityDelete extends MetaEntityOpBase<ModelDeleteInterceptor, ModelDeleteExecutor.DeleteHandler> {

}
