/*
 * Binds the operation base to the update interceptor and update handler types.
 */
package jmms.core.model;

import leap.web.api.orm.ModelUpdateExecutor;
import leap.web.api.orm.ModelUpdateInterceptor;

public class MetaEntityUpdate extends MetaEntityOpBase<ModelUpdateInterceptor, ModelUpdateExecutor.UpdateHandler> {

}
