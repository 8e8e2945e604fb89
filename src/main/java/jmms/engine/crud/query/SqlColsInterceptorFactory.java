/*
 * Builds query interceptors that add extra columns to list results from a SQL statement. The
 * factory takes the statement from the bean's expr. The interceptor turns it into a command in
 * preCreateApi, which must run before any list result is processed. After a list query, the
 * interceptor collects the record ids, runs the command once with them as the "ids" parameter, and
 * copies each returned row's columns into the record with the same id.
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

public class SqlColsInterceptorFactory implements QueryInterceptorFactory {

    @Override
    public ModelQueryInterceptor createBean(MetaApi api, MetaEntityQuery owner, MetaBean meta) {

        // An empty expr leaves nothing to run, so creation fails with a message naming the owning
        // query.
        if(Strings.isEmpty(meta.getExpr())){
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

        protected String sql;
        protected SqlCommand command;

        public SqlColsQueryInterceptor(String sql) {
            this.sql = Strings.trim(sql);
        }

        @Override
        public void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {
            // A command already registered under this text is used first; otherwise the text
            // itself is compiled into a command.
            command = oc.getMetadata().tryGetSqlCommand(sql);
            if(null == command){
                command = oc.getSqlFactory().createSqlCommand(oc, sql);
            }
        }

        @Override
        public Object processQueryListResult(ModelExecutionContext context, PageResult page, long totalCount, List<Record> records) {
            if (!records.isEmpty()) {

                // Records are keyed by id. With a duplicate id only the last record is kept, so
                // earlier records with that id get no extra columns.
                Map<Object, Record> idRecordMap = new HashMap<>();
                for (Record record : records) {
                    Object id = Mappings.getId(context.getEntityMapping(), record);
                    if (null != id) {
                        idRecordMap.put(id, record);
                    }
                }

                // If no record has an id, there is nothing to match rows against.
                if (idRecordMap.isEmpty()) {
                    log.error("Id must be exists at the result records");
                    return null;
                }

                Dao dao = context.getDao();
                // Example: records with ids 1 and 2 run the command with ids {1, 2}, and a
                // returned row {id: 1, extra: 'a'} is merged into record 1.
                List<Record> allCols = dao.createQuery(command).param("ids", idRecordMap.keySet()).list();

                for (Record cols : allCols) {
                    Object id = Mappings.getId(context.getEntityMapping(), cols);
                    // Returning here leaves the rows merged so far in place.
                    if(null == id){
                        log.error("Id must be exists at the result records");
                        return null;
                    }

                    Record record = idRecordMap.get(id);
                    if(null != record){
                        // Columns with the same name overwrite the record's values. Rows whose id
                        // matches no record are skipped.
                        record.putAll(cols);
                    }
                }
            }

            // Every path returns null; the records are changed in place.
            return null;
        }
    }
}
