package jmms.core;

import jmms.core.modules.EntityModule;

/**
 * The entity modules of the current api, for java code.
 */
public interface Entities {

    /**
     * Looks up a module by entity name; the overload below looks it up by entity class.
     */
    EntityModule require(String entityName);

    EntityModule require(Class<?> entityClass);

}
