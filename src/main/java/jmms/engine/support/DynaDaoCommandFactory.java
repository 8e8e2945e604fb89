/*
 * Builds DAO commands, deferring the lookup of SQL to run time for commands that name no data
 * source and whose key is not yet known to the factory's sqls. A DynaDaoCommand keeps only the
 * key. On each use it finds the Dao of the current Api, or else of the current OrmRuntime, and
 * fetches the SqlCommand from that Dao's metadata.
 */
package jmms.engine.support;

import jmms.core.Api;
import jmms.engine.orm.OrmRuntime;

import leap.lang.Strings;
import leap.orm.OrmContext;
import leap.orm.dao.AbstractDaoCommand;
import leap.orm.dao.Dao;
import leap.orm.dao.DaoCommand;
import leap.orm.dao.DaoCommandDef;
import leap.orm.dao.DaoCommandFactory;
import leap.orm.dao.SimpleDaoCommandFactory;
import leap.orm.sql.SqlCommand;

public class DynaDaoCommandFactory extends SimpleDaoCommandFactory implements DaoCommandFactory {

    @Override
    public DaoCommand createDaoCommand(DaoCommandDef def) {
        // Both conditions must hold. A command with a data source, or one already registered in
        // sqls, is built by the parent factory as usual.
        if(Strings.isEmpty(def.getDataSource()) && null == sqls.tryGetSqlCommand(def.getKey())) {
            return new DynaDaoCommand(def.getKey());
        }
        return super.createDaoCommand(def);
    }

    protected static class DynaDaoCommand extends AbstractDaoCommand {

        private final String key;

        public DynaDaoCommand(String key) {
            this.key = key;
        }

        public boolean exists(){
            Dao dao = tryGetDao();
            // Returns false rather than throwing when no Dao can be found, so callers can probe
            // before the api is deployed.
            return null == dao ? false : dao.getOrmContext().getMetadata().tryGetSqlCommand(key) != null;
        }

        @Override
        protected SqlCommand sql() {
            // Uses getSqlCommand on the Dao resolved for this call, so the same command object can
            // run against different apis' metadata.
            return this.dao().getOrmContext().getMetadata().getSqlCommand(key);
        }

        @Override
        public Dao dao() {
            Dao dao = tryGetDao();
            if(null == dao) {
                throw new IllegalStateException("Api not deployed, can't get dao");
            }
            return dao;
        }

        protected Dao tryGetDao() {
            //1 Api Current
            Api api = Api.current();
            // Unlike BeanSupport's getter, an Api without an OrmContext yields null here instead
            // of throwing.
            if(null != api) {
                OrmContext context = api.getOrmContext();
                if(null == context) {
                    return null;
                }
                return context.getDao();
            }
            //2 Restd operation delegation
            OrmRuntime runtime = OrmRuntime.current();
            if(null != runtime){
                return runtime.getContext().getDao();
            }
            return null;
        }
    }
}
