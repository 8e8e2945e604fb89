/*
 * Extension point that lets other components add Flyway migration resolvers; returning null adds
 * none.
 */
package jmms.engine.migrate;

import java.util.List;

import leap.orm.OrmContext;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.resolver.MigrationResolver;

public interface FlywayMigrationSupport {

    default List<MigrationResolver> getResolvers(OrmContext oc, Flyway flyway) {
        return null;
    }

}
