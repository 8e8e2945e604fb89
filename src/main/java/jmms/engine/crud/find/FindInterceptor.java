/*
 * Engine-side find interceptor type that adds no members to ModelFindInterceptor.
 */
package jmms.engine.crud.find;

import leap.web.api.orm.ModelFindInterceptor;

public interface FindInterceptor extends ModelFindInterceptor {
}
