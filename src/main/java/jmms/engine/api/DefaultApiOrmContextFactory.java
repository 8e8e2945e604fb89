package jmms.engine.api;

import jmms.core.Api;
import jmms.core.model.MetaApi;
import jmms.engine.convert.orm.OrmConverter;

import leap.core.annotation.Inject;
import leap.db.Db;
import leap.lang.Strings;
import leap.orm.OrmContext;
import leap.orm.OrmMetadata;
import leap.orm.OrmRegistry;
import leap.orm.dyna.DynaOrmContext;
import leap.orm.dyna.DynaOrmFactory;

/**
 * Creates unregistered dyna ORM contexts and maps the api's entities and sqls into them.
 */
public class DefaultApiOrmContextFactory implements ApiOrmContextFactory {

    @Inject
    protected DynaOrmFactory dynaOrmFactory;

    @Inject
    protected OrmConverter   converter;

    @Inject
    protected OrmRegistry    ormRegistry;

    @Override
    public OrmContext createOrmContext(Db db, MetaApi api) throws ApiDeployException {
        // With no data source name, every entity of the api is mapped and the context is not
        // registered.
        return createOrmContext(db, api, null);
    }

    @Override
    public OrmContext createOrmContext(Db db, MetaApi api, String dbName) throws ApiDeployException {
        OrmContext oc = dynaOrmFactory.createDynaContext(dbName, db);
        createOrmEntities(null, oc, api, dbName);
        // The context of an extra data source is registered under its name, where leap's dao finds
        // it for the remote db entities of the other contexts. A redeploy replaces the old one.
        if(!Strings.isEmpty(dbName)) {
            // Removing first means the name is bound only to the newest context.
            ormRegistry.removeContext(dbName);
            ormRegistry.registerContext(oc);
        }
        return oc;
    }

    @Override
    public void createOrmEntities(Api api, OrmContext orm, MetaApi metaApi) {
        createOrmEntities(api, orm, metaApi, null);
    }

    @Override
    public void createOrmEntities(Api api, OrmContext orm, MetaApi metaApi, String dbName) {
        // Entities are created before the sql commands, so each command is prepared against a
        // context that already holds them.
        OrmMetadata md = orm.getMetadata();

        // createEntity also adds the default insert/update/find... commands of the entity.
        converter.toMappingSchema(orm, metaApi, dbName).getEntityMappings()
                 .forEach(em -> orm.getMetadataManager().createEntity(orm, em));

        converter.toSqlCommands(orm, metaApi, dbName).forEach((key, command) -> md.addSqlCommand(key, command.prepare(orm)));
    }

    @Override
    public void destroyOrmContext(OrmContext ormContext) {
        // Contexts from the OrmRegistry (a named data source) are not ours to destroy.
        if(ormContext instanceof DynaOrmContext) {
            dynaOrmFactory.destroyDynaContext((DynaOrmContext)ormContext);
        }
    }
}
