/*
 * Marker interface that narrows ModelUpdateInterceptor to this engine's update interceptors and
 * adds no members.
 */
package jmms.engine.crud.update;

import leap.web.api.orm.ModelUpdateInterceptor;

public interface UpdateInterceptor extends ModelUpdateInterceptor {
}
