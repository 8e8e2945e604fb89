package jmms.engine.config;

import leap.core.annotation.Inject;
import leap.db.DbPlatform;

/**
 * The supported database types: one per leap db platform.
 */
public class DbmsConfig {

    @Inject
    protected DbPlatform[] platforms;

    /**
     * Returns null if the type (ignoring case) is not a known platform.
     */
    public Dbms get(String type) {
        for(DbPlatform p : platforms) {
            // Uses the platform's first driver; a platform with no drivers is skipped. A null type
            // matches nothing.
            if(p.getName().equalsIgnoreCase(type) && p.getDrivers().length > 0) {
                return new Dbms(p.getDrivers()[0]);
            }
        }
        return null;
    }
}
