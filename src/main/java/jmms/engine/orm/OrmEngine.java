/*
 * Builds an ORM runtime from the API definition. It loads configuration, reads the API model, and
 * runs the inherited meta-reading and processing steps. It then publishes the runtime as the
 * current one before attaching an ORM context. The context comes either from a registered context
 * named by the model or from a data source the model declares itself, and database migration may
 * follow.
 */
package jmms.engine.orm;

import javax.sql.DataSource;

import jmms.core.model.MetaApi;
import jmms.engine.Context;
import jmms.engine.EngineBase;
import jmms.engine.Plugins;
import jmms.engine.SimpleContext;
import jmms.engine.api.ApiDataSourceFactory;
import jmms.engine.api.ApiOrmContextFactory;
import jmms.engine.migrate.DbMigrator;
import jmms.engine.reader.ApiDefReader;

import leap.core.annotation.Inject;
import leap.db.Db;
import leap.db.DbFactory;
import leap.lang.Strings;
import leap.orm.OrmContext;
import leap.orm.OrmRegistry;

public class OrmEngine extends EngineBase {

	@Inject
	protected ApiDefReader          apiReader;

	@Inject
	protected ApiDataSourceFactory  dataSourceFactory;

	@Inject
	protected ApiOrmContextFactory  ormContextFactory;

	@Inject
	protected OrmRegistry           ormRegistry;

	@Inject
	protected DbMigrator            dbMigrator;

	public OrmRuntime start(){
		return start(true);
	}

	public OrmRuntime start(boolean supportsMigration){
		Context context = new SimpleContext(new Plugins());

		configSupport.load();

		MetaApi api = new MetaApi();
		apiReader.read(api);

		readMetaBase(context, api);

		processApi(context, api);

		OrmRuntime runtime = new OrmRuntime(api);
		OrmRuntime.setCurrent(runtime);

		// With no inline data source but a name, the registry's existing context is reused and
		// only entities are created in it. With neither set, the context stays null and migration
		// below is skipped.
		if(null == api.getDataSource()) {
			if(!Strings.isEmpty(api.getDataSourceName())) {
				runtime.setContext(ormRegistry.getContext(api.getDataSourceName()));
				ormContextFactory.createOrmEntities(null,runtime.getContext(), api);
			}
		}else {
			// An inline data source always gets a fresh DataSource and Db, wrapped in a new ORM
			// context built for this API.
			DataSource ds = dataSourceFactory.createDataSource(api.getDataSource());
			Db		   db = DbFactory.createInstance(ds);
			runtime.setContext(ormContextFactory.createOrmContext(db, api));
		}

		OrmContext oc = runtime.getContext();
		// Migration runs only when both the caller and the API model ask for it, and on a context.
		if(supportsMigration && null != oc && api.isMigrateDatabase()) {
			dbMigrator.migrate(api, oc);
			runtime.setMigrated(true);
		}

		return runtime;
	}

}
