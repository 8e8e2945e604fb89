package jmms.engine.security;

/**
 * The crud operations of an entity the current authentication is permitted.
 */
public interface EntitySecurities {

    /**
     * Each method answers for one crud operation on one entity.
     */
    boolean canCreate();

    boolean canUpdate();

    boolean canDelete();

    boolean canFind();

    boolean canQuery();
}
