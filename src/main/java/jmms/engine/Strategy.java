package jmms.engine;

/**
 * Optional bean that overrides the default path of entities.
 */
public interface Strategy {

    /**
     * Returns the path of the entity without the leading '/'.
     */
    String entityPath(String entityName);
}
