/*
 * Contract for creating an ORM context over a Db for an API, registering the API's entities in it,
 * and destroying it; each operation has an overload taking an extra dbName.
 */
package jmms.engine.api;

import jmms.core.Api;
import jmms.core.model.MetaApi;

import leap.db.Db;
import leap.orm.OrmContext;

public interface ApiOrmContextFactory {

    OrmContext createOrmContext(Db db, MetaApi api) throws ApiDeployException;

    OrmContext createOrmContext(Db db, MetaApi api, String dbName) throws ApiDeployException;

    void createOrmEntities(Api api, OrmContext orm, MetaApi metaApi);

    void createOrmEntities(Api api, OrmContext orm, MetaApi metaApi, String dbName);

    void destroyOrmContext(OrmContext ormContext);
}
