/*
 * Turns an API's meta model into an ORM mapping schema and into named SQL commands.
 * toMappingSchema makes two passes over the entities that match the data source. The first pass
 * builds one entity mapping per entity and records it in the shared context. The second pass
 * attaches relations, which looks up the mapping recorded for the entity in the first pass. The
 * metadata manager then processes the finished set through the same context, which allows lookups
 * but rejects adding or removing mappings, and the schema is built. Event handler names on an
 * entity become ORM listener registrations.
 */
package jmms.engine.convert.orm;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityAggregates;
import jmms.core.model.MetaEntityFilters;
import jmms.core.model.MetaEntityGroupBy;
import jmms.core.model.MetaEntityOnEvent;
import jmms.core.model.MetaEntityOrderBy;
import jmms.core.model.MetaEntitySelect;
import jmms.core.model.MetaRelation;
import jmms.engine.Plugins;
import jmms.engine.event.EntityEventHandlerListeners;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.lang.Classes;
import leap.lang.Maps;
import leap.lang.Strings;
import leap.lang.annotation.Init;
import leap.lang.collection.WrappedCaseInsensitiveMap;
import leap.orm.OrmContext;
import leap.orm.OrmMetadata;
import leap.orm.event.EntityListeners;
import leap.orm.event.EntityListenersBuilder;
import leap.orm.mapping.EntityMapping;
import leap.orm.mapping.EntityMappingBuilder;
import leap.orm.mapping.MappingConfigContext;
import leap.orm.mapping.MappingExistsException;
import leap.orm.mapping.MappingSchema;
import leap.orm.mapping.MappingSchemaBuilder;
import leap.orm.mapping.MappingStrategy;
import leap.orm.sql.DefaultSqlCommand;
import leap.orm.sql.SqlCommand;
import leap.orm.sql.SqlInfo;
import leap.orm.sql.SqlLanguage;

public class DefaultOrmConverter implements OrmConverter {

    @Inject
    private BeanFactory beanFactory;

    private MetaEntityConverter entityConverter;

    @Inject
    private Plugins plugins;

    @Inject
    private SqlLanguage language;

    @Init
    private void init() {
        // Created through the bean factory so the converter's own injected members are filled;
        // toMappingSchema uses it, so init must have run first.
        entityConverter = beanFactory.inject(new MetaEntityConverter());
    }

    @Override
    public MappingSchema toMappingSchema(OrmContext oc, MetaApi api, String dataSourceName) {
        MappingSchemaBuilder ms = new MappingSchemaBuilder();
        OrmConvertContextImpl context = new OrmConvertContextImpl(oc, ms);

        Collection<MetaEntity> entities = api.getEntities().values();
        entities.forEach(entity -> {
            // An empty or null data source name keeps every entity; otherwise names match ignoring
            // case, and an entity with a null data source is skipped because
            // equalsIgnoreCase(null) is false.
            if (!Strings.isEmpty(dataSourceName) && !dataSourceName.equalsIgnoreCase(entity.getDataSource())) {
                return;
            }
            toMappingEntity(context, ms, api, entity);
        });

        // Relations run only after every entity is mapped, and they use the same filter as the
        // first pass, because toMappingRelation throws for an entity that has no recorded mapping.
        entities.forEach(entity -> {
            if (!Strings.isEmpty(dataSourceName) && !dataSourceName.equalsIgnoreCase(entity.getDataSource())) {
                return;
            }
            entity.getRelations().values().forEach(relation -> {
                toMappingRelation(context, ms, api, entity,relation);
            });
        });

        // The context is passed as the MappingConfigContext, so processing finds mappings from
        // this schema first and then from the existing metadata.
        oc.getMetadataManager().processMappings(context);
        return ms.build();
    }

    @Override
    public Map<String, SqlCommand> toSqlCommands(OrmContext oc, MetaApi api, String dataSourceName) {
        Map<String, SqlCommand> commands = new LinkedHashMap<>();
        // Each SQL of the API becomes one command under the same key, kept in the API's iteration
        // order by the LinkedHashMap, and parsed with the injected SqlLanguage.
        api.getSqls().forEach((k, sql) -> {
            SqlInfo.Builder info = new SqlInfo.Builder()
                    .setSource(sql.getSource())
                    .setLang(language)
                    .setContent(sql.getScript())
                    .setDesc(sql.getDesc());

            commands.put(k, new DefaultSqlCommand(info.build()));
        });

        return commands;
    }


    /**
     * Picks one of three sources for the builder: an existing class mapping merged with the
     * entity, a fresh mapping built from the class and merged, or a plain conversion of the meta
     * entity; then it adds query expressions and listeners and registers the result.
     */
    protected void toMappingEntity(OrmConvertContextImpl context, MappingSchemaBuilder msb, MetaApi api, MetaEntity entity) {

        EntityMappingBuilder em = null;
        Class<?> entityClass = null;

        // The plugins field is null-checked here; the pre-convert hook runs before any mapping is
        // built, so changes it makes to the entity are seen by the conversion.
        if (null != plugins) {
            plugins.preConvertEntity(context.getOrmContext(), api, entity);
        }
        MappingStrategy ms = context.getOrmContext().getMappingStrategy();

        //merge the class mapping
        if (!Strings.isEmpty(entity.getClassName())) {
            entityClass = Classes.forName(entity.getClassName());

            EntityMapping classEntityMapping = context.getOrmContext().getMetadata().tryGetEntityMapping(entityClass);
            if (null != classEntityMapping) {
                // The existing class mapping is removed from the metadata and its builder reused,
                // so the merged result is registered in place of the old mapping rather than
                // beside it.
                context.getOrmContext().getMetadata().removeEntityMapping(classEntityMapping);

                em = classEntityMapping.getBuilder();
                // The old table columns are dropped before merging, so the table only holds
                // columns added after this point.
                em.getTable().getColumns().clear();

                entityConverter.merge(context, entity, em);
            } else {
                // A class with no field mappings falls through to plain conversion with the class
                // passed along, while a class with fields but no id field stops the whole schema
                // build with an exception.
                if (!ms.isExplicitNonEntity(context.getOrmContext(), entityClass)) {
                    em = ms.createEntityMappingByClass(context.getOrmContext(), entityClass, true);
                    if (em.getFieldMappings().isEmpty()) {
                        em = null;
                    } else if (em.getIdFieldMappings().isEmpty()) {
                        throw new IllegalStateException("Id (primary key columns) must be defined at '" + entity.getClassName() + "'");
                    }

                    //merge the class entity mapping
                    if (null != em) {
                        entityConverter.merge(context, entity, em);
                    }

                }
            }
        }

        // Reached with em null when no class name is set, when the class is explicitly a
        // non-entity, or when the class produced no field mappings.
        if (null == em) {
            em = entityConverter.convert(context, entity,  entityClass);
        }

        // The query filter is switched on only when an expression text is present; a filter object
        // with an empty expression leaves it off.
        if (null != entity.getQueryFilter() && !Strings.isEmpty(entity.getQueryFilter().getExpr())) {
            em.setQueryFilterEnabled(true);
        }

        if (null != entity.getOnEvents() && !entity.getOnEvents().isEmpty()) {
            addEntityListeners(entity, em.listeners(), entity.getOnEvents());
        }

        // set dynamic definitions

        if (!Maps.isEmpty(entity.getGroupBys()) || !Maps.isEmpty(entity.getQueryExprs().getGroupBys())) {
            // Both group-by sources go into one case-insensitive map, with the query-expression
            // entries put second, so for "Day" and "day" only one entry remains, holding the
            // query-expression value.
            Map<String, MetaEntityGroupBy> groupBys = new WrappedCaseInsensitiveMap();

            groupBys.putAll(entity.getGroupBys());
            groupBys.putAll(entity.getQueryExprs().getGroupBys());

            for (MetaEntityGroupBy groupBy : groupBys.values()) {
                em.addGroupByExpr(groupBy.getName(), groupBy.getExpr());
            }
        }

        // The same merge applies to select expressions: entity entries first, query-expression
        // entries replacing any with the same name ignoring case.
        if (!Maps.isEmpty(entity.getSelects()) || !Maps.isEmpty(entity.getQueryExprs().getSelects())) {
            Map<String, MetaEntitySelect> selects = new WrappedCaseInsensitiveMap();

            selects.putAll(entity.getSelects());
            selects.putAll(entity.getQueryExprs().getSelects());

            for (MetaEntitySelect select : selects.values()) {
                em.addSelectExpr(select.getName(), select.getExpr());
            }
        }

        // Order-by expressions are merged the same way before being added to the builder.
        if (!Maps.isEmpty(entity.getOrderBys()) || !Maps.isEmpty(entity.getQueryExprs().getOrderBys())) {
            Map<String, MetaEntityOrderBy> orderBys = new WrappedCaseInsensitiveMap();

            orderBys.putAll(entity.getOrderBys());
            orderBys.putAll(entity.getQueryExprs().getOrderBys());

            for (MetaEntityOrderBy orderBy : orderBys.values()) {
                em.addOrderByExpr(orderBy.getName(), orderBy.getExpr());
            }
        }

        // Aggregate expressions are merged the same way before being added to the builder.
        if (!Maps.isEmpty(entity.getAggregates()) || !Maps.isEmpty(entity.getQueryExprs().getAggregates())) {
            Map<String, MetaEntityAggregates> aggregates = new WrappedCaseInsensitiveMap();

            aggregates.putAll(entity.getAggregates());
            aggregates.putAll(entity.getQueryExprs().getAggregates());

            for (MetaEntityAggregates aggregate : aggregates.values()) {
                em.addAggregatesExpr(aggregate.getName(), aggregate.getExpr());
            }
        }

        // Filter expressions come only from the query expressions and are added as they are, with
        // no case-insensitive merge.
        if (!Maps.isEmpty(entity.getQueryExprs().getFilters())) {
            for (MetaEntityFilters filters : entity.getQueryExprs().getFilters().values()) {
                em.addFiltersExpr(filters.getName(), filters.getExpr());
            }
        }

        em.setWideEntityName(entity.getWideEntity());
        // Stores the meta entity on the mapping so code holding only the mapping can get the meta
        // entity back.
        em.setExtension(MetaEntity.class, entity);

        if (null != plugins) {
            // The post hook sees the finished builder before it is recorded and added to the
            // schema.
            plugins.postMappingEntity(context.getOrmContext(), api, entity, em);
        }

        // Recording the builder here is what lets the relation pass find it by meta entity.
        context.mappings.put(entity, em);
        msb.addEntity(em);
    }

    @Override
    public EntityListeners toEntityListeners(MetaEntity entity, Map<String, List<MetaEntityOnEvent>> onEvents) {
        // Returns null, not an empty listener set, when there are no events.
        if (null != onEvents && !onEvents.isEmpty()) {
            EntityListenersBuilder listeners = new EntityListenersBuilder();
            addEntityListeners(entity, listeners, onEvents);
            return listeners.build();
        } else {
            return null;
        }

    }

    protected void addEntityListeners(MetaEntity entity, EntityListenersBuilder listeners, Map<String, List<MetaEntityOnEvent>> onEvents) {
        // Event names match ignoring case, and each "…Trans" name registers on the same hook as
        // its base name with true as the second argument; postFind, postLoad and postQuery all map
        // to the post-load hook. An unknown name throws only when its handler list is non-empty,
        // so an empty list under an unknown name is silently skipped.
        onEvents.forEach((e,handlers) -> {
            if (null != handlers && !handlers.isEmpty()) {
                for(MetaEntityOnEvent handler : handlers) {
                    // One listener is created per handler, wrapping the entity and the handler's
                    // resolved bean.
                    EntityEventHandlerListeners listener = new EntityEventHandlerListeners(entity, handler.getResolvedBean());
                    if ("preCreate".equalsIgnoreCase(e)) {
                        listeners.addPreCreateListener(listener, false);
                    } else if ("preCreateTrans".equalsIgnoreCase(e)) {
                        listeners.addPreCreateListener(listener, true);
                    } else if ("postCreate".equalsIgnoreCase(e)) {
                        listeners.addPostCreateListener(listener, false);
                    } else if ("postCreateTrans".equalsIgnoreCase(e)) {
                        listeners.addPostCreateListener(listener, true);
                    } else if ("preUpdate".equalsIgnoreCase(e)) {
                        listeners.addPreUpdateListener(listener, false);
                    } else if ("preUpdateTrans".equalsIgnoreCase(e)) {
                        listeners.addPreUpdateListener(listener, true);
                    } else if ("postUpdate".equalsIgnoreCase(e)) {
                        listeners.addPostUpdateListener(listener, false);
                    } else if ("postUpdateTrans".equalsIgnoreCase(e)) {
                        listeners.addPostUpdateListener(listener, true);
                    } else if ("preDelete".equalsIgnoreCase(e)) {
                        listeners.addPreDeleteListener(listener, false);
                    } else if ("preDeleteTrans".equalsIgnoreCase(e)) {
                        listeners.addPreDeleteListener(listener, true);
                    } else if ("postDelete".equalsIgnoreCase(e)) {
                        listeners.addPostDeleteListener(listener, false);
                    } else if ("postDeleteTrans".equalsIgnoreCase(e)) {
                        listeners.addPostDeleteListener(listener, true);
                    } else if ("postFind".equalsIgnoreCase(e) || "postLoad".equalsIgnoreCase(e) || "postQuery".equalsIgnoreCase(e) ) {
                        listeners.addPostLoadListener(listener);
                    } else {
                        throw new IllegalStateException("Invalid event '" + e + "'");
                    }
                }
            }
        });
    }

    protected void toMappingRelation(OrmConvertContextImpl context, MappingSchemaBuilder ms, MetaApi api, MetaEntity entity, MetaRelation relation) {
        // Depends on the first pass of toMappingSchema having recorded this entity.
        EntityMappingBuilder em = context.mappings.get(entity);
        if (null == em) {
            throw new IllegalStateException("Entity mapping '" + entity.getName() + "' must be exists!");
        }

        // Entities registered through addEntityMerge get their relations merged by the entity
        // converter; all others get a new relation mapping added to the builder.
        if (context.isMergedEntity(entity)) {
            entityConverter.mergeRelation(context, entity, em, relation);
        } else {
            em.addRelationMapping(MetaRelationToMapping.convert(context, entity, relation));
        }
    }

    /**
     * Per-call state shared by one toMappingSchema run: the builders recorded per meta entity,
     * merge markers keyed by entity name, and the lookup view used while the metadata manager
     * processes mappings.
     */
    protected class OrmConvertContextImpl implements OrmConvertContext, MappingConfigContext {

        private final OrmContext                          oc;
        private final OrmMetadata                         md;
        private final MappingSchemaBuilder                mappingSchema;
        private final Map<MetaEntity, EntityMappingBuilder> mappings      = new HashMap<>();
        private final Map<String, EntityMerge>            entityMerges  = new HashMap<>();

        public OrmConvertContextImpl(OrmContext ormContext, MappingSchemaBuilder mappingSchema){
            this.oc = ormContext;
            this.md = ormContext.getMetadata();
            this.mappingSchema = mappingSchema;
        }

        @Override
        public OrmContext getOrmContext() {
            return oc;
        }

        public MappingSchemaBuilder getMappingSchema() {
            return mappingSchema;
        }

        public Map<MetaEntity, EntityMappingBuilder> getMappings() {
            return mappings;
        }

        public boolean isMergedEntity(MetaEntity entity) {
            // Names are lower-cased in both methods, so a merge added for "Order" is found for
            // "order", and a second merge under the same name replaces the first.
            return entityMerges.containsKey(entity.getName().toLowerCase());
        }

        public void addEntityMerge(MetaEntity entity, EntityMappingBuilder mapping) {
            entityMerges.put(entity.getName().toLowerCase(), new EntityMerge(entity, mapping));
        }

        // implement MappingConfigContext.

        @Override
        public void addEntityMapping(EntityMappingBuilder emb) throws MappingExistsException {
            // Processing may read mappings through this context but may not add any; the schema's
            // set of entities is fixed by then.
            throw new IllegalStateException("Can't add entity '" + emb.getEntityName() + "' when complete!!!");
        }

        @Override
        public void removeEntityMapping(String name) {
            throw new IllegalStateException("Can't remove entity");
        }

        @Override
        public Iterable<EntityMappingBuilder> getEntityMappings() {
            return mappingSchema.getEntityMappings();
        }

        @Override
        public EntityMappingBuilder tryGetEntityMapping(String entityName) {
            // Looks in the schema under build first, then falls back to the builder of a mapping
            // already in the ORM metadata; returns null when neither has the name.
            EntityMappingBuilder emb = mappingSchema.getEntityMapping(entityName);
            if (null != emb) {
                return emb;
            }

            EntityMapping em = md.tryGetEntityMapping(entityName);
            return null == em ? null : em.getBuilder();
        }

        @Override
        public EntityMappingBuilder tryGetEntityMapping(Class<?> entityClass) {
            // Same two-step lookup as by name, keyed by the mapped class.
            EntityMappingBuilder emb = mappingSchema.getEntityMapping(entityClass);
            if (null != emb) {
                return emb;
            }

            EntityMapping em = md.tryGetEntityMapping(entityClass);
            return null == em ? null : em.getBuilder();
        }
    }

    protected static final class EntityMerge {
        protected final MetaEntity entity;
        protected final EntityMappingBuilder mapping;

        public EntityMerge(MetaEntity entity, EntityMappingBuilder mapping) {
            this.entity = entity;
            this.mapping = mapping;
        }
    }
}
