/*
 * Builds query interceptors that add extra columns to the records of a query's list result by
 * running a second SQL statement keyed by the rows' ids. The factory takes the SQL from the
 * processor's expr. The interceptor turns that text into a command in preCreateApi, which must run
 * before any list result is processed, and then merges the fetched columns into the records
 * already loaded.
 */
package jmms.engine.crud.query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jmms.core.ApiListener;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaBean;
import jmms.core.model.MetaEntityQuery;

import leap.core.value.Record;
import leap.lang.Strings;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.orm.OrmContext;
import leap.orm.dao.Dao;
import leap.orm.mapping.Mappings;
import leap.orm.query.PageResult;
import leap.orm.sql.SqlCommand;
import leap.web.api.orm.ModelExecutionContext;
import leap.web.api.orm.ModelQueryInterceptor;
import leap.web.route.Routes;

public class SqlColsQueryProcessorFactory implements QueryProcessorFactory {

    @Override
    public ModelQueryInterceptor createBean(MetaApi api, MetaEntityQuery owner, MetaBean meta) {
        // An empty expr is rejected here, when the bean is created, and the message names the
        // owning query.
        if (Strings.isEmpty(meta.getExpr())) {
            throw new IllegalStateException("The 'expr' must not be empty at the processor of query '" + owner.getName() + "'");
        }

        return new SqlColsQueryInterceptor(meta.getExpr());
    }

    @Override
    public Class<?> getConfigurationClass() {
        return null;
    }

    protected static class SqlColsQueryInterceptor implements ModelQueryInterceptor, ApiListener {

        private static final Log log = LogFactory.get(SqlColsQueryInterceptor.class);

        protected String     sql;
        protected SqlCommand command;

        public SqlColsQueryInterceptor(String sql) {
            this.sql = Strings.trim(sql);
        }

        @Override
        public void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {
            // The trimmed text is first looked up as a registered SQL command; only if none is
            // found is it compiled as inline SQL.
            command = oc.getMetadata().tryGetSqlCommand(sql);
            if (null == command) {
                command = oc.getSqlFactory().createSqlCommand(oc, this.sql);
            }
        }

        @Override
        public Object processQueryListResult(ModelExecutionContext context, PageResult page, long totalCount, List<Record> records) {
            // The given records are filled in place, and every path returns null.
            if (!records.isEmpty()) {
                Map<Object, Record> idRecordMap = new HashMap<>();

                // collect all id records as key-value map.
                for (Record record : records) {
                    // Rows without an id are left out of the map and get no extra columns.
                    Object id = Mappings.getId(context.getEntityMapping(), record);
                    if (null != id) {
                        idRecordMap.put(id, record);
                    }
                }

                if (idRecordMap.isEmpty()) {
                    log.error("Id must be exists at the result records");
                    return null;
                }

                Dao dao = context.getDao();

                // execute columns sql query.
                List<Record> allCols = dao.createQuery(command).param("ids", idRecordMap.keySet()).list();

                // join with all selected columns with keep previous filled records.
                for (Record cols : allCols) {
                    Object id = Mappings.getId(context.getEntityMapping(), cols);

                    // A column row without an id stops the merge; rows already merged keep their
                    // added columns.
                    if (null == id) {
                        log.error("Id must be exists at the result records");
                        return null;
                    }

                    Record record = idRecordMap.get(id);
                    if (null != record) {
                        // Column values overwrite same-named fields; column rows whose id is not
                        // on this page are ignored.
                        record.putAll(cols);
                    }
                }
            }

            return null;
        }
    }
}
