/*
 * Completes an entity's definitions once they have been read. First it names and validates each
 * group-by, select, order-by, aggregate and filter definition, then runs each create, update,
 * delete, find and query operation through one shared pipeline. In that pipeline, processOpBase
 * fills in the name and path, resolves parameter types and locations, and turns onEvents handlers
 * into ORM listeners. processBeans then resolves the handler and interceptor beans and stores the
 * final interceptor array. An OpInfo constant carries the per-kind settings: the description
 * prefix, the handler class, the interceptor array element type, the interceptor class and an
 * optional interceptor factory.
 */
package jmms.engine.reader;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import jmms.core.Types;
import jmms.core.bean.MetaBeanFactory;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityOnEvent;
import jmms.core.model.MetaEntityOpBase;
import jmms.core.model.MetaParameter;
import jmms.engine.Context;
import jmms.engine.convert.orm.OrmConverter;
import jmms.engine.crud.EntityQueryInterceptor;
import jmms.engine.crud.create.CreateInterceptor;
import jmms.engine.crud.delete.DeleteInterceptor;
import jmms.engine.crud.find.FindInterceptor;
import jmms.engine.crud.query.QueryInterceptorFactory;
import jmms.engine.crud.update.UpdateInterceptor;
import jmms.engine.event.EntityEventHandler;
import jmms.engine.event.EntityEventHandlerFactory;

import leap.core.annotation.Inject;
import leap.lang.Strings;
import leap.lang.meta.MSimpleTypes;
import leap.lang.path.Paths;
import leap.orm.event.EntityListeners;
import leap.web.api.meta.model.MApiParameter;
import leap.web.api.orm.ModelCreateExecutor;
import leap.web.api.orm.ModelCreateInterceptor;
import leap.web.api.orm.ModelDeleteExecutor;
import leap.web.api.orm.ModelDeleteInterceptor;
import leap.web.api.orm.ModelFindInterceptor;
import leap.web.api.orm.ModelQueryExecutor;
import leap.web.api.orm.ModelQueryInterceptor;
import leap.web.api.orm.ModelUpdateExecutor;
import leap.web.api.orm.ModelUpdateInterceptor;

public class EntityOpProcessor extends AbstractReader implements EntityDefProcessor {

    /**
     * One OpInfo per operation kind; the prefix starts the descriptions used when resolving beans,
     * such as "creates.<name>.handler".
     */
    private static final OpInfo CREATE_OP = new OpInfo("creates", ModelCreateExecutor.CreateHandler.class, ModelCreateInterceptor.class, CreateInterceptor.class);
    private static final OpInfo UPDATE_OP = new OpInfo("updates", ModelUpdateExecutor.UpdateHandler.class, ModelUpdateInterceptor.class, UpdateInterceptor.class);
    private static final OpInfo DELETE_OP = new OpInfo("deletes", ModelDeleteExecutor.DeleteHandler.class, ModelDeleteInterceptor.class, DeleteInterceptor.class);
    private static final OpInfo FIND_OP   = new OpInfo("finds",   ModelQueryExecutor.FindHandler.class,   ModelFindInterceptor.class, FindInterceptor.class);
    /**
     * Queries have no executor class, so their handler is resolved against a null class. They use
     * ModelQueryInterceptor both as the array type and as the interceptor class, and they are the
     * only kind with an interceptor factory.
     */
    private static final OpInfo QUERY_OP  = new OpInfo("queries", null,                                   ModelQueryInterceptor.class, ModelQueryInterceptor.class, QueryInterceptorFactory.class);

    /**
     * Converts an operation's onEvents map into EntityListeners in processOpBase.
     */
    @Inject
    protected OrmConverter ormConverter;

    @Override
    public void postProcess(Context context, MetaApi api, MetaEntity entity) {
        // Query-expression definitions only get a default name and a validation check; the
        // operations below also get paths, parameters and beans.
        processGroupBys(api, entity);
        processSelects(api, entity);
        processOrderBys(api, entity);
        processAggregates(api, entity);
        processFilters(api, entity);

        // Each kind passes its own OpInfo to processOp; only queries add a supplier for a default
        // interceptor.
        processCreates(api, entity);
        processUpdates(api, entity);
        processDeletes(api, entity);
        processFinds(api, entity);
        processQueries(api, entity);
    }

    protected void processGroupBys(MetaApi api, MetaEntity entity) {
        // A map key becomes the name when none is set, so key "byDept" with no name gets name
        // "byDept" and is validated as "groupBy[byDept]".
        entity.getGroupBys().forEach((name, groupBy) -> {
            if (Strings.isEmpty(groupBy.getName())) {
                groupBy.setName(name);
            }
            validator.validate("groupBy[" + name + "]", groupBy);
        });
    }

    protected void processSelects(MetaApi api, MetaEntity entity) {
        // Same naming and validation as group-bys, with descriptions like "select[key]".
        entity.getSelects().forEach((name, select) -> {
            if (Strings.isEmpty(select.getName())) {
                select.setName(name);
            }
            validator.validate("select[" + name + "]", select);
        });
    }

    protected void processOrderBys(MetaApi api, MetaEntity entity) {
        // Same naming and validation, with descriptions like "orderBy[key]".
        entity.getOrderBys().forEach((name, orderBy) -> {
            if (Strings.isEmpty(orderBy.getName())) {
                orderBy.setName(name);
            }
            validator.validate("orderBy[" + name + "]", orderBy);
        });
    }

    protected void processAggregates(MetaApi api, MetaEntity entity) {
        // Same naming and validation, with descriptions like "aggregates[key]".
        entity.getAggregates().forEach((name, aggregates) -> {
            if (Strings.isEmpty(aggregates.getName())) {
                aggregates.setName(name);
            }
            validator.validate("aggregates[" + name + "]", aggregates);
        });
    }

    protected void processFilters(MetaApi api, MetaEntity entity) {
        // Filters come from the entity's query expressions rather than from a direct map on the
        // entity.
        entity.getQueryExprs().getFilters().forEach((name, filters) -> {
            if (Strings.isEmpty(filters.getName())) {
                filters.setName(name);
            }
            validator.validate("filters[" + name + "]", filters);
        });
    }

    protected void processCreates(MetaApi api, MetaEntity entity) {
        entity.getCreates().forEach((name, create) -> {
            processOp(api, entity, name, create, CREATE_OP);
        });
    }

    protected void processUpdates(MetaApi api, MetaEntity entity) {
        entity.getUpdates().forEach((name, update) -> {
            processOp(api, entity, name, update, UPDATE_OP);
        });
    }

    protected void processDeletes(MetaApi api, MetaEntity entity) {
        entity.getDeletes().forEach((name, delete) -> {
            processOp(api, entity, name, delete, DELETE_OP);
        });
    }

    protected void processFinds(MetaApi api, MetaEntity entity) {
        entity.getFinds().forEach((name, find) -> {
            processOp(api, entity, name, find, FIND_OP);
        });
    }

    protected void processQueries(MetaApi api, MetaEntity entity) {
        entity.getQueries().forEach((name, query) -> {
            // The supplier is only called inside processBeans; if tryCreate returns null, no
            // default interceptor is added.
            processOp(api, entity, name, query, QUERY_OP, () -> EntityQueryInterceptor.tryCreate(entity, query));
        });
    }

    protected void processOp(MetaApi api, MetaEntity entity, String name, MetaEntityOpBase op, OpInfo info) {
        processOp(api, entity, name, op, info, null);
    }

    /**
     * processOpBase must run first, because processBeans builds its descriptions from
     * op.getName(), which may only be filled in there. defaultInterceptorFunc may be null.
     */
    protected void processOp(MetaApi api, MetaEntity entity, String name, MetaEntityOpBase op, OpInfo info, Supplier defaultInterceptorFunc) {
        processOpBase(api, entity, name, op);
        processBeans(api, entity, op, info, defaultInterceptorFunc);
    }

    protected void processOpBase(MetaApi api, MetaEntity entity, String name, MetaEntityOpBase op) {
        // The name falls back to the map key before the path is derived from it.
        if (Strings.isEmpty(op.getName())) {
            op.setName(name);
        }

        if (Strings.isEmpty(op.getPath())) {
            // An operation named "default", in any case, is mounted at an empty path; other names
            // are turned into a path with Strings.lowerUnderscore.
            if (op.getName().equalsIgnoreCase("default")) {
                op.setPath("");
            } else {
                op.setPath(Strings.lowerUnderscore(op.getName()));
            }
        } else {
            // A path that is given is kept but normalized with Paths.prefixAndSuffixWithoutSlash.
            op.setPath(Paths.prefixAndSuffixWithoutSlash(op.getPath()));
        }

        //parameters
        Map<String, MetaParameter> params = op.getParams();
        // A parameter without a type is a string. A typed one is resolved against the api, and
        // type "file" (any case) marks it as a file and forces FORM location, replacing any
        // declared location.
        params.values().forEach((p) -> {
            if (null == p.getType()) {
                p.setResolvedType(MSimpleTypes.STRING);
            } else {
                String typeName = p.getType();
                p.setResolvedType(Types.resolveType(api,typeName));
                if("file".equalsIgnoreCase(typeName)) {
                    p.setFile(true);
                    p.setLocation(MApiParameter.Location.FORM);
                }
            }

            // BODY is assigned only when no location is set yet and the resolved type is a body
            // type, so file parameters stay FORM.
            if(null == p.getLocation() && Types.isBodyType(p.getResolvedType())) {
                p.setLocation(MApiParameter.Location.BODY);
            }
        });

        Map<String, List<MetaEntityOnEvent>> onEvents = op.getOnEvents();
        // With no onEvents, no listeners are set on the operation.
        if (null != onEvents && !onEvents.isEmpty()) {
            onEvents.forEach((e, handlers) -> {
                // An unknown event key, matched ignoring case, throws IllegalStateException before
                // any listeners are built.
                if (!MetaEntityOnEvent.isEventIgnoreCase(e)) {
                    throw new IllegalStateException("Invalid event '" + e + "'");
                }
                if (null != handlers && !handlers.isEmpty()) {
                    for (int i = 0; i < handlers.size(); i++) {
                        MetaEntityOnEvent handler = handlers.get(i);
                        // The index restarts at 0 for each event's handler list, so descriptions
                        // repeat across events.
                        String desc = "onEvents[" + i + "]";
                        resolveMetaBean(api, entity, handler, EntityEventHandlerFactory.class, EntityEventHandler.class, desc);
                    }
                }
            });
            // Conversion takes the whole map, so it runs only after every handler bean has been
            // resolved.
            EntityListeners listeners = ormConverter.toEntityListeners(entity, onEvents);
            op.setResolvedListeners(listeners);
        }
    }

    protected void processBeans(MetaApi api, MetaEntity entity, MetaEntityOpBase op, OpInfo info) {
        processBeans(api, entity, op, info, null);
    }

    protected void processBeans(MetaApi api, MetaEntity entity, MetaEntityOpBase op, OpInfo info, Supplier defaultInterceptorFunc) {
        // The handler is resolved without a factory class and must match the kind's executor
        // class.
        String desc = info.getPrefix() + "." + op.getName() + ".handler";
        resolveMetaBean(api, op, op.getHandler(), null, info.getExecutorClass(), desc);

        desc = info.getPrefix() + "." + op.getName() + ".interceptor";
        // The configured interceptor may come from the kind's factory class; that is only
        // QueryInterceptorFactory for queries.
        resolveMetaBean(api, op, op.getInterceptor(), info.getInterceptorFactoryClass(), info.getInterceptorClass(), desc);

        Object defaultInterceptor = null == defaultInterceptorFunc ? null : defaultInterceptorFunc.get();

        // At most two entries: the default interceptor first, then the configured one.
        List interceptors = new ArrayList<>();
        if(null != defaultInterceptor) {
            // The default interceptor is created here rather than declared, so it is also
            // registered with the api as a resolved bean.
            api.addResolvedBean(defaultInterceptor);
            interceptors.add(defaultInterceptor);
        }

        if(null != op.getInterceptor()) {
            // Relies on resolveMetaBean above having set the resolved bean.
            interceptors.add(op.getInterceptor().getResolvedBean());
        }

        // The array is built by reflection with interceptorType as its element type, giving for
        // example ModelCreateInterceptor[] rather than Object[]. An empty list gives a zero-length
        // array, and an entry of another type throws ArrayStoreException.
        op.setResolvedInterceptors(interceptors.toArray((Object[])Array.newInstance(info.getInterceptorType(), interceptors.size())));
    }

    /**
     * Immutable settings for one operation kind, read by processBeans.
     */
    protected static final class OpInfo {
        private final String prefix;
        private final Class<?> executorClass;
        private final Class<?> interceptorType;
        private final Class<?> interceptorClass;
        private final Class<? extends MetaBeanFactory> interceptorFactoryClass;

        /**
         * Leaves interceptorFactoryClass null, so the interceptor is resolved without a factory.
         */
        public OpInfo(String prefix, Class<?> executorClass, Class<?> interceptorType, Class<?> interceptorClass) {
            this(prefix, executorClass, interceptorType, interceptorClass, null);
        }

        public OpInfo(String prefix, Class<?> executorClass, Class<?> interceptorType, Class<?> interceptorClass, Class<? extends MetaBeanFactory> interceptorFactoryClass) {
            this.prefix       = prefix;
            this.executorClass = executorClass;
            this.interceptorType = interceptorType;
            this.interceptorClass = interceptorClass;
            this.interceptorFactoryClass = interceptorFactoryClass;
        }

        public String getPrefix() {
            return prefix;
        }

        public Class<?> getExecutorClass() {
            return executorClass;
        }

        public Class<?> getInterceptorType() {
            return interceptorType;
        }

        public Class<?> getInterceptorClass() {
            return interceptorClass;
        }

        public Class<? extends MetaBeanFactory> getInterceptorFactoryClass() {
            return interceptorFactoryClass;
        }
    }

}
