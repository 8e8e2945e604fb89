package jmms.core;

import jmms.core.model.MetaApi;

import leap.orm.OrmContext;
import leap.web.api.dyna.DynaApi;
import leap.web.route.Routes;

/**
 * Callbacks of an api's deployment, in the order they are fired.
 */
public interface ApiListener {

    /**
     * Every callback defaults to doing nothing, so a listener overrides only the ones it needs.
     */
    default void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {

    }

    default void postCreateApi(MetaApi api, OrmContext oc, DynaApi dynaApi) {

    }

    default void postDeployApi(Api api) {

    }
}
