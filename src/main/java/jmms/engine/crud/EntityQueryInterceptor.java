/*
 * Applies an entity query's SQL view and extra where clause to list queries. Both texts are
 * resolved in preCreateApi, where each is replaced by a registered SQL command's SQL when a
 * command has that name. The later calls use only the resolved values, so nothing is applied until
 * preCreateApi has run.
 */
package jmms.engine.crud;

import jmms.core.ApiListener;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityQuery;

import leap.lang.Strings;
import leap.lang.jdbc.WhereBuilder;
import leap.orm.OrmContext;
import leap.orm.sql.SqlCommand;
import leap.web.api.mvc.params.QueryOptions;
import leap.web.api.orm.ModelExecutionContext;
import leap.web.api.orm.ModelQueryInterceptor;
import leap.web.route.Routes;

public class EntityQueryInterceptor implements ModelQueryInterceptor, ApiListener {

    protected final MetaEntityQuery query;

    protected String where;
    protected String sqlView;

    /**
     * Returns null when the query sets neither a SQL view nor a where clause.
     */
    public static EntityQueryInterceptor tryCreate(MetaEntity entity, MetaEntityQuery q) {
        if(Strings.firstNotEmpty(q.getSqlView(), q.getWhere()).length() == 0) {
            return null;
        }
        return new EntityQueryInterceptor(entity, q);
    }

    public EntityQueryInterceptor(MetaEntity entity, MetaEntityQuery query) {
        this.query = query;
    }

    @Override
    public void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {
        if(!Strings.isEmpty(query.getWhere())){
            SqlCommand command = oc.getMetadata().tryGetSqlCommand(query.getWhere());
            if(null != command){
                this.where = command.getSql();
            }else{
                this.where = query.getWhere();
            }
        }
        if(!Strings.isEmpty(query.getSqlView())){
            SqlCommand command = oc.getMetadata().tryGetSqlCommand(query.getSqlView());
            if(null != command){
                this.sqlView = command.getSql();
            }else{
                this.sqlView = query.getSqlView();
            }
        }
    }

    @Override
    public boolean processQueryListOptions(ModelExecutionContext context, QueryOptions options) {
        if(null != sqlView){
            // Replaces the list query's source with the resolved SQL view.
            options.setSqlView(sqlView);
        }
        return false;
    }

    @Override
    public boolean preProcessQueryListWhere(ModelExecutionContext context, QueryOptions options, WhereBuilder where) {
        // The resolved condition is ANDed onto the where clause that the list query is already
        // building.
        if(null != this.where){
            where.and(this.where);
        }
        return false;
    }
}
