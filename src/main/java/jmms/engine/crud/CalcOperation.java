/*
 * Adds a POST route at the model path plus "/calc" that fills in missing field values of a posted
 * record and returns that record. createCrudOperation returns early unless the config allows
 * "calc" for the model, builds the action with an optional type query argument and the record
 * argument, requires the model's "Find" read permissions, and adds the route only if no such
 * operation exists yet. At request time CalculateFunction hands remote REST entities to a remote
 * resource; for other entities it evaluates each field's insert or update expression, falling back
 * to the default, for keys that are present with a null value.
 */
package jmms.engine.crud;

import java.util.Map;
import java.util.function.Function;

import jmms.engine.remote.RestResourceEx;
import jmms.engine.remote.RestResourceFactoryEx;

import leap.core.annotation.Inject;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.expression.Expression;
import leap.lang.params.MapParams;
import leap.orm.OrmContext;
import leap.orm.dao.Dao;
import leap.orm.mapping.EntityMapping;
import leap.orm.mapping.FieldMapping;
import leap.web.action.ActionParams;
import leap.web.action.Argument;
import leap.web.action.ArgumentBuilder;
import leap.web.action.FuncActionBuilder;
import leap.web.api.Api;
import leap.web.api.config.ApiConfigurator;
import leap.web.api.restd.CrudOperation;
import leap.web.api.restd.CrudOperationBase;
import leap.web.api.restd.RestdContext;
import leap.web.api.restd.RestdModel;
import leap.web.route.RouteBuilder;

/**
 * 计算实体字段的值,并自动填充.
 *
 */
public class CalcOperation extends CrudOperationBase implements CrudOperation {
	
	/**
	 * Used as the route suffix, as the prefix of the action name and as the operation name checked
	 * against the config.
	 */
	public static final String NAME = "calc";
	
	@Inject
	protected RestResourceFactoryEx restResourceFactoryEx;

    @Override
    public void createCrudOperation(ApiConfigurator c, RestdContext context, RestdModel model) {
        if(!context.getConfig().allowModelOperation(model.getName(), NAME)) {
            return;
        }

        // The record is sent in the request body, so POST is used even though the function shown
        // here saves nothing.
        String verb = "POST";
        String path = fullModelPath(c, model) + "/" + CalcOperation.NAME;

        RouteBuilder route = rm.createRoute(verb, path);
        FuncActionBuilder action = new FuncActionBuilder();
        action.setName(Strings.lowerCamel(NAME, model.getName()));

        action.setFunction(new CalculateFunction(context.getApi(), context.getDao(), model));

        //Add type argument.
        addTypeArgument(context, action);

        //Add model arguments.
        addModelArgument(context, action, model);

        //Add response
        addModelResponse(action, model).setStatus(200);

        //Pre configure.
        preConfigure(context, model, action);

        route.setAction(action.build());
        // Marks the route as the calc operation before postConfigure and the exists check run.
        setCrudOperation(route, NAME);

        //Post configure.
        postConfigure(context, model, route);

        // Runs after postConfigure, so a route that already exists is left in place and this one
        // is dropped.
        if(isOperationExists(context, route)) {
            return;
        }

        //Use dynamic to make sure this route can overwrite static routes.
        c.addDynamicRoute(rm.loadRoute(context.getRoutes(), route));
    }

    @Override
    protected void postConfigure(RestdContext context, RestdModel model, RouteBuilder route) {
        // Calc needs the same read permissions as "Find", set before the inherited configuration
        // runs.
        Utils.withPermsForRead(model, route, "Find");
        super.postConfigure(context, model, route);
    }

    /**
     * Argument 0 of the action: "update" selects update expressions, while any other value or no
     * value selects insert expressions.
     */
    private void addTypeArgument(RestdContext context, FuncActionBuilder action) {
        ArgumentBuilder a = new ArgumentBuilder();
        a.setName("type");
        a.setLocation(Argument.Location.QUERY_PARAM);
        a.setType(String.class);
        a.setRequired(false);
        action.addArgument(a);
    }

    private void addModelArgument(RestdContext context, FuncActionBuilder action, RestdModel model) {
        // The record argument has the same shape as an update body and is argument 1.
        addModelArgumentForUpdate(context, action, model);
    }
   
    private final class CalculateFunction implements Function<ActionParams, Object> {

        /**
         * Both are taken once when the route is built and reused for every request.
         */
        private final OrmContext oc;
        private final EntityMapping em;

        public CalculateFunction(Api api, Dao dao, RestdModel model) {
            this.oc = dao.getOrmContext();
            this.em = model.getEntityMapping();
        }


        @Override
        public Object apply(ActionParams params) {
            // Remote entities do no local evaluation; the type and record go to the remote calc
            // unchanged.
            if(em.isRemoteRest()) {
                RestResourceEx restResource = (RestResourceEx) restResourceFactoryEx.createResource(oc, em);
                String type = params.get(0);
                Map<String,Object> record = params.get(1);
                return restResource.calc(type, record);
            }
            //step 1：check arguments.
            boolean update = isUpdate(params);
            Map<String,Object> record = params.get(1);

            //step 2：calc field.

            MapParams mapParams = new MapParams(record);

            // Each field uses its update or insert expression, or else its default; fields with
            // neither are skipped.
            for (FieldMapping fm : em.getFieldMappings()) {
                Expression expr = update ? fm.getUpdateValue() : fm.getInsertValue();
                if (null == expr) {
                    expr = fm.getDefaultValue();
                }
                if (null == expr) {
                    continue;
                }

                String name = fm.getFieldName();

                // Only keys that are present with a null value are filled. For {name: null, age:
                // 3}, name is computed, age is kept, and fields missing from the map are not
                // added.
                if (!record.containsKey(name)) {
                    continue;
                }
                Object value = record.get(name);
                if(null != value) {
                    continue;
                }

                // A failing expression counts as null instead of failing the request.
                try {
                    value = expr.getValue(mapParams, record);
                } catch (Exception e) {
                    value = null; //ignore
                }

                //try default value.
                if (null == value && null != fm.getDefaultValue() && expr != fm.getDefaultValue()) {
                    try {
                        value = fm.getDefaultValue().getValue(mapParams, record);
                    } catch (Exception e) {
                        //ignored.
                    }
                }

                if (null != value) {
                    // The value is converted to the field's Java type; a null result is still
                    // stored, so the key stays in the record.
                    value = Converts.convert(value, fm.getJavaType());
                }

                // The record is changed in place, and that same map is returned.
                record.put(name, value);
            }

            //step 3：return actual record.

            return record;
        }

        /**
         * Only the value update means update; null or any other type means insert.
         */
        private boolean isUpdate(ActionParams params) {
            String type = params.get(0);

            if(Strings.equals(type,"update")){
                return true;
            }

            return false;
        }

        @Override
        public String toString() {
            return "Function:Calc " + em.getEntityName();
        }
    }

}
