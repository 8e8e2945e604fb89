/*
 * Builds the list-query GET routes for a model from its entity metadata. The standard query route
 * is kept unless the entity defines a query named "default". One route is then added for each
 * entity query, taking query options plus that query's declared parameters. Functions built
 * through QueryFunctionEx read from the entity's query view, and those built for entity queries
 * also get the query's resolved interceptors.
 */
package jmms.engine.crud;

import java.util.function.Function;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityQuery;

import leap.lang.Strings;
import leap.orm.dao.Dao;
import leap.web.action.ActionParams;
import leap.web.action.FuncActionBuilder;
import leap.web.api.Api;
import leap.web.api.config.ApiConfigurator;
import leap.web.api.mvc.params.QueryOptions;
import leap.web.api.orm.ModelExecutorContext;
import leap.web.api.orm.ModelQueryExecutor;
import leap.web.api.orm.ModelQueryInterceptor;
import leap.web.api.restd.RestdContext;
import leap.web.api.restd.RestdModel;
import leap.web.api.restd.crud.QueryOperation;
import leap.web.route.RouteBuilder;

public class QueryOperationEx extends QueryOperation {

    /**
     * Name of the entity query that replaces the standard list route. It is matched
     * case-insensitively in the loop.
     */
    public static final String DEFAULT_QUERY_NAME = "default";

    @Override
    public void createCrudOperation(ApiConfigurator c, RestdContext context, RestdModel model) {
        
        MetaEntity entity = (MetaEntity) model.getAttribute(MetaEntity.class.getName());

        // With no entity or no default query, the standard route is made. The other entity queries
        // still follow.
        if(null == entity || null == entity.getQuery(DEFAULT_QUERY_NAME)) {
            super.createCrudOperation(c, context, model);
        }

        if(null == entity || entity.getQueries().isEmpty()){
            return;
        }

        entity.getQueries().values().forEach(query -> {

            if(DEFAULT_QUERY_NAME.equalsIgnoreCase(query.getName())) {
                // A default query defined on the entity obeys the same config switch as the
                // standard route.
                if(!context.getConfig().allowQueryModel(model.getName())){
                    return;
                }
            }

            createEntityQuery(c, context, model, entity, query);
        });

    }

    @Override
    protected Function<ActionParams, Object> createFunction(RestdContext context, RestdModel model, int start) {
        MetaEntity entity = (MetaEntity) model.getAttribute(MetaEntity.class.getName());
        // The standard route keeps the framework's function unless the entity has a query view.
        if(null == entity || Strings.isEmpty(entity.getQueryView())){
            return super.createFunction(context, model, start);
        }
        return new QueryFunctionEx(context.getApi(), context.getDao(), model, start, entity);
    }

    @Override
    protected void postConfigure(RestdContext context, RestdModel model, RouteBuilder route) {
        Utils.withPermsForRead(model, route,"Query");
        super.postConfigure(context, model, route);
    }

    protected void createEntityQuery(ApiConfigurator c, RestdContext context, RestdModel model, MetaEntity entity, MetaEntityQuery query) {

        boolean isDefaultQuery = DEFAULT_QUERY_NAME.equalsIgnoreCase(query.getName());

        // No id path here. Default queries use the model path, and others append '/' and their
        // path, so 'active' gives model path + '/active'.
        String path = fullModelPath(c, model) + (isDefaultQuery ? "" : "/" + query.getPath());
        // The default query is named after the entity, not the model.
        String name = Strings.lowerCamel("query", isDefaultQuery ? entity.getName() : query.getName());

        FuncActionBuilder action = new FuncActionBuilder(name);

        RouteBuilder route = rm.createRoute("GET", path);

        // The argument count is read before 'options' and the query parameters are added, and it
        // is passed as the function's start index.
        QueryFunction func = new QueryFunctionEx(context.getApi(), context.getDao(), model, action.getArguments().size(), entity,
                query.getResolvedInterceptors());

        action.setFunction(func);

        addArgument(context, action,  QueryOptions.class, "options");

        // Each declared query parameter becomes its own action argument on this route.
        query.getParams().values().forEach(p -> addArgument(route, action, p.getApiParameter()));

        // The response type is the model unless the query declares a return type.
        if(Strings.isEmpty(query.getReturnType())) {
            addModelQueryResponse(action, model);
        }else{
            addModelQueryResponse(action, query.getReturnType());
        }

        preConfigure(context, model, action);

        route.setAction(action.build());

        setCrudOperation(route, "query");
        postConfigure(context, model, route);
        postConfigure(route, entity, query);

        // When an equal operation already exists, this route is not registered.
        if(isOperationExists(context, route)) {
            return;
        }

        c.addDynamicRoute(rm.loadRoute(context.getRoutes(), route));
    }

    protected void postConfigure(RouteBuilder route, MetaEntity entity, MetaEntityQuery query) {
        // A null anonymous flag keeps the route's current setting.
        if(null != query.getAnonymous()) {
            route.setAllowAnonymous(query.getAnonymous());
        }
        Utils.withPerms(route, query.getSecurity());
    }

    protected class QueryFunctionEx extends QueryFunction {

        private final MetaEntity entity;
        private final ModelQueryInterceptor[] interceptors;

        public QueryFunctionEx(Api api, Dao dao, RestdModel model, int start, MetaEntity entity) {
            // No interceptors: this constructor is used for the standard route.
            this(api, dao, model, start, entity, null);
        }

        public QueryFunctionEx(Api api, Dao dao, RestdModel model, int start, MetaEntity entity,
                               ModelQueryInterceptor[] interceptors) {
            super(api, dao, model, start);
            this.entity = entity;
            this.interceptors = interceptors;
        }

        @Override
        protected ModelQueryExecutor newQueryExecutor(ModelExecutorContext context) {
            // Always reads from the entity's query view, with whatever interceptors were given,
            // which are null for the standard route.
            return mef.newQueryExecutor(context, interceptors).fromSqlView(entity.getQueryView());
        }
    }

}
