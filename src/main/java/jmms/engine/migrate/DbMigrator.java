/*
 * Contract for preparing an API's database schema and running its migrations.
 */
package jmms.engine.migrate;

import jmms.core.model.MetaApi;

import leap.orm.OrmContext;

public interface DbMigrator {

    void migrate(MetaApi api, OrmContext oc);

    void upgradeSchema(OrmContext oc);

}
