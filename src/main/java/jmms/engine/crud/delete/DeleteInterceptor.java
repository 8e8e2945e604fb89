/*
 * Engine-side delete interceptor type that adds no members to ModelDeleteInterceptor.
 */
package jmms.engine.crud.delete;

import leap.web.api.orm.ModelDeleteInterceptor;

public interface DeleteInterceptor extends ModelDeleteInterceptor {
}
