/*
 * Engine-side create interceptor type that adds no members to ModelCreateInterceptor.
 */
package jmms.engine.crud.create;

import leap.web.api.orm.ModelCreateInterceptor;

public interface CreateInterceptor extends ModelCreateInterceptor {
}
