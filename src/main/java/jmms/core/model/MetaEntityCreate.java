/*
 * Binds the operation base to the create interceptor and create handler types.
 */
package jmms.core.model;

import leap.web.api.orm.ModelCreateExecutor;
import leap.web.api.orm.ModelCreateInterceptor;

public class MetaEntityCreate extends MetaEntityOpBase<ModelCreateInterceptor, ModelCreateExecutor.CreateHandler> {

}
