/*
 * Turns entity definition documents into MetaEntity models and then completes each model against
 * the whole MetaApi. Reading works on one file at a time: read fills in names, the table, columns
 * and identity, and gives default names to relations, filters, queries, row securities and logical
 * deletes; it also merges in fields from a mapped Java class. postProcess then resolves each
 * entity against the other entities, domains, formats, inputs, services and security, and a mark
 * in the Context keeps it to one run per entity. completeProcess finishes links between entities,
 * such as inverse relations, dependencies, row-security parents, event handlers and logical
 * deletes. Narrow entities wait for their wide entity and go through the entity pass twice.
 */
package jmms.engine.reader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jmms.core.Types;
import jmms.core.match.SecurityMatchable;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaBean;
import jmms.core.model.MetaDomain;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityOnEvent;
import jmms.core.model.MetaEntityUI;
import jmms.core.model.MetaField;
import jmms.core.model.MetaFormat;
import jmms.core.model.MetaInput;
import jmms.core.model.MetaLogicalDelete;
import jmms.core.model.MetaObjNamed;
import jmms.core.model.MetaOptionSet;
import jmms.core.model.MetaQueryFilterSet;
import jmms.core.model.MetaRelation;
import jmms.core.model.MetaRowSecurity;
import jmms.core.model.MetaSecurity;
import jmms.core.model.MetaService;
import jmms.core.model.MetaUtils;
import jmms.core.parser.FieldDefParser;
import jmms.core.parser.GensParser;
import jmms.core.parser.ValidateExprParser;
import jmms.core.supports.FieldDecoder;
import jmms.core.supports.FieldEncoder;
import jmms.engine.Config;
import jmms.engine.Context;
import jmms.engine.Strategy;
import jmms.engine.Utils;
import jmms.engine.crud.LogicalDeleteHandler;
import jmms.engine.event.EntityEventHandler;
import jmms.engine.event.EntityEventHandlerFactory;
import jmms.engine.security.RowSecurityHandler;
import jmms.engine.security.RowSecurityProvider;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.core.validation.BeanValidator;
import leap.lang.Classes;
import leap.lang.Comparators;
import leap.lang.Strings;
import leap.lang.collection.WrappedCaseInsensitiveMap;
import leap.lang.json.JSON;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;
import leap.orm.mapping.EntityMappingBuilder;
import leap.orm.mapping.FieldMappingBuilder;
import leap.orm.mapping.MappingStrategy;
import leap.orm.naming.NamingStrategy;
import leap.web.api.annotation.ApiModel;
import leap.web.api.restd.CrudOperation;

/**
 * Keeps no state of its own between calls apart from injected collaborators; progress for a run
 * lives in Context attributes and on the model objects, which are changed in place.
 */
public class EntityDefReader extends AbstractReader {

    /**
     * Used for the info line about remote entities and the warning about entities with no primary
     * key.
     */
    private static final Log log = LogFactory.get(EntityDefReader.class);

    /**
     * Looked up in processGenerates to confirm that each extra generated operation name has a
     * CrudOperation bean.
     */
    @Inject
    private BeanFactory factory;

    /**
     * Validates entities that have no Java class name, in completeProcess.
     */
    @Inject
    private BeanValidator validator;

    /**
     * Derives entity, table, field and column names whenever the definition leaves them empty.
     */
    @Inject
    private NamingStrategy   namingStrategy;

    /**
     * Compiles the entity's query filters into a filter set in processSecurity.
     */
    @Inject
    private FiltersReader filtersReader;

    /**
     * Null-checked: when absent, the entity path falls back to the lower-underscore form of the
     * entity name.
     */
    @Inject
    private Strategy strategy;

    /**
     * Builds field mappings from a Java class when the definition names one.
     */
    @Inject
    private MappingStrategy mappingStrategy;

    /**
     * Every injected processor gets postProcess and, later in the same pass once fields are
     * sorted, completeProcess for each entity pass.
     */
    @Inject
    private EntityDefProcessor[] processors;

    /**
     * Reads a resource, marked as META-INF when Config says so, and hands the result (possibly
     * null) and the resource to withSource.
     */
    public MetaEntity read(MetaApi api, Resource resource) {
        return withSource(read(api, resource, Config.isMetaInf(resource)), resource);
    }

    /**
     * Reads from in-memory text: a null or empty decoded map yields null, and the entity is not
     * flagged as read from META-INF.
     */
    public MetaEntity read(MetaApi api, String filename, String content) {
        Map<String, Object> map = Utils.decodeMap(filename, content);

        if (null != map && !map.isEmpty()) {
            MetaEntity entity = processMapAndConvert(filename, map, MetaEntity.class);
            return read(api, filename, entity, false);
        }

        return null;
    }

    /**
     * Returns null when the resource decodes to nothing; otherwise normalises the entity, using
     * the resource file name for the default entity name.
     */
    protected MetaEntity read(MetaApi api, Resource resource, boolean metaInf) {
        MetaEntity entity = decodeMapAndConvert(resource, MetaEntity.class);

        if (null == entity) {
            return null;
        }

        return read(api, resource.getFilename(), entity, metaInf);
    }

    /**
     * Normalises one freshly decoded entity on its own, without looking at other entities; the
     * same object is changed in place and returned. Work that needs other entities waits for
     * postProcess.
     */
    protected MetaEntity read(MetaApi api, String filename, MetaEntity entity, boolean metaInf) {
        // Only ever sets the flag to true, so a value already on the entity is kept when metaInf
        // is false.
        if (metaInf) {
            entity.setReadFromMetaInf(metaInf);
        }

        // The file name, passed through extractName and the naming strategy, gives the fallback
        // entity name; it is used only when neither the definition nor ApiModel supplies one.
        String entityName = entityName(extractName(filename));

        if(!Strings.isEmpty(entity.getClassName())) {
            //find class name from classpath
            Class<?> c = Classes.tryForName(entity.getClassName());
            // A declared class name that can't be loaded from the classpath fails the whole read.
            if(null == c) {
                throw new IllegalStateException("Entity class name '" + entity.getClassName() + "' not found");
            }

            // ApiModel only fills gaps: the name comes from name() first, then value(), and only
            // when the entity has no name; the description is copied only when empty.
            ApiModel a = c.getAnnotation(ApiModel.class);
            if(null != a) {
                if(Strings.isEmpty(entity.getName())) {
                    if (!Strings.isEmpty(a.name())) {
                        entity.setName(a.name());
                    }else if(!Strings.isEmpty(a.value())){
                        entity.setName(a.value());
                    }
                }
                if(Strings.isEmpty(entity.getDescription())) {
                    entity.setDescription(a.desc());
                }
            }

            // Class-mapped fields are added only when the definition has no field of that name, so
            // declared fields keep their own settings; only name, type, length, precision and
            // scale are taken from the mapped column.
            EntityMappingBuilder emb = mappingStrategy.createEntityMappingByClass(c, api.getDataSourceName());
            for(FieldMappingBuilder fm : emb.getFieldMappings()) {

                if(null == entity.getField(fm.getFieldName())) {
                    MetaField field = new MetaField();
                    field.setName(fm.getFieldName());
                    field.setType(fm.getColumn().getTypeName());
                    field.setLength(fm.getColumn().getLength());
                    field.setPrecision(fm.getColumn().getPrecision());
                    field.setScale(fm.getColumn().getScale());
                    entity.addField(field);
                }
            }
        }

        //Name
        if (Strings.isEmpty(entity.getName())) {
            // Falls back to the file-derived name only after ApiModel has had its chance above.
            entity.setName(entityName);
        }

        //Table
        if (Strings.isEmpty(entity.getTable())) {
            // A derived table name leaves tableNameDeclared false, which lets a narrow entity
            // later adopt the wide entity's table without a conflict check failing.
            entity.setTable(namingStrategy.entityToTableName(entity.getName()));
        } else {
            entity.setTableNameDeclared(true);
        }

        //Field
        for (String k : entity.getFields().keySet()) {
            MetaField f = entity.getField(k);
            if (null == f) {
                // A null value is replaced by an empty field under the same key so every later
                // step works on a real object.
                f = new MetaField();
                entity.getFields().put(k, f);
            }

            if (Strings.isEmpty(f.getName())) {
                // The map key becomes the field name through the naming strategy only when no name
                // was written.
                f.setName(namingStrategy.fieldName(k));
            }

            //domain
            processDomain(api, entity, f);

            // Recorded before any title is derived, so postProcessField can tell a written title
            // from one generated from the name and let an option set's title replace only the
            // latter.
            if(!Strings.isEmpty(f.getTitle())) {
                f.setTitleDeclared(true);
            }

            //Column
            if (Strings.isEmpty(f.getColumn())) {
                // Like the table, a derived column leaves columnNameDeclared false;
                // postProcessNarrowFull rejects a differing narrow column only when it was written
                // explicitly.
                f.setColumn(namingStrategy.fieldToColumnName(f.getName()));
            } else {
                f.setColumnNameDeclared(true);
            }

            //Identity
            if ("id".equalsIgnoreCase(f.getName())) {
                // A field called id in any letter case always becomes an identity, and every
                // identity is forced to required just below.
                f.setIdentity(true);
            }

            if (f.isIdentity()) {
                f.setRequired(true);
            }

            //Logical
            if(Boolean.TRUE == f.getLogical() && Strings.isEmpty(f.getReferenceTo())) {
                // A logical field with no referenceTo is not stored; with referenceTo the logical
                // flag instead moves onto the generated relation in postProcessReferenceTo.
                f.setPersist(false);
            }

            //not persistent
            if(!f.isPersistent()) {
                // Non-persistent fields can't be sorted or filtered; insert and update default to
                // false, but an explicit setting is kept.
                f.setSortable(false);
                f.setFilterable(false);
                if(null == f.getInsert()) {
                    f.setInsert(false);
                }
                if(null == f.getUpdate()) {
                    f.setUpdate(false);
                }
            }

            // Type parsing runs last in the loop, after domain values have been copied into the
            // field.
            FieldDefParser.parseType(f);
        }

        //Relation
        entity.getRelations().forEach((k, r) -> {

            // Relation names default from the map key through the naming strategy.
            if(Strings.isEmpty(r.getName())) {
                r.setName(namingStrategy.fieldName(k));
            }

            // Every relation needs a target entity; many-to-many also needs a join entity unless
            // embedded, in which case it needs an embedded field name instead.
            if (Strings.isEmpty(r.getTargetEntity())) {
                throw new IllegalStateException("Target entity must be specified at relation '" + r.getName() + "'");
            }

            if (r.isManyToMany()) {
                if (!r.isEmbedded() && Strings.isEmpty(r.getJoinEntity())) {
                    throw new IllegalStateException("Join entity must be specified at relation '" + r.getName() + "'");
                }

                if (r.isEmbedded() && Strings.isEmpty(r.getEmbeddedFileName())) {
                    throw new IllegalStateException("Embedded field name must be specified at relation '" + r.getName() + "'");
                }
            }

            // An embedded field name, on any relation type, must refer to a field already on this
            // entity.
            if(!Strings.isEmpty(r.getEmbeddedFileName())){
                if(null == entity.getField(r.getEmbeddedFileName())){
                    throw new IllegalStateException("Embedded field '" + r.getEmbeddedFileName() + "' not exists at entity '" + entity.getName() + "'");
                }
            }
        });

        //filter
        entity.getFilters().forEach((k, f) -> {
            // Filters, queries and query parameters simply take their map key as their name when
            // none is written.
            if(Strings.isEmpty(f.getName())) {
                f.setName(k);
            }
        });

        //query
        entity.getQueries().forEach((k, q) -> {
            if(Strings.isEmpty(q.getName())) {
                q.setName(k);
            }

            q.getParams().forEach((pk, p) -> {
                if(Strings.isEmpty(p.getName())) {
                    p.setName(pk);
                }
            });
        });

        //row security
        for (String k : entity.getRowSecurities().keySet()) {
            MetaRowSecurity rs = entity.getRowSecurity(k);
            if(null == rs) {
                // Replaces a bodiless row-security entry with an empty one under the same key.
                rs = new MetaRowSecurity();
                entity.getRowSecurities().put(k, rs);
            }

            if (Strings.isEmpty(rs.getName())) {
                rs.setName(k);
            }

            // An explicit enabled value wins; otherwise the entry is enabled unless
            // MetaObjNamed.isNone reports it.
            if (null == rs.getEnabled()) {
                rs.setEnabled(!MetaObjNamed.isNone(rs));
            }
        }

        //logical delete
        for (String k : entity.getLogicalDeletes().keySet()) {
            // Logical deletes get the same defaults as row securities: a bodiless entry becomes an
            // empty object named by its key, and an unset enabled follows isNone.
            MetaLogicalDelete ld = entity.getLogicalDeletes().get(k);
            if(null == ld) {
                ld = new MetaLogicalDelete();
                entity.getLogicalDeletes().put(k, ld);
            }

            if (Strings.isEmpty(ld.getName())) {
                ld.setName(k);
            }

            if(null == ld.getEnabled()) {
                ld.setEnabled(!MetaObjNamed.isNone(ld));
            }
        }

        return entity;
    }

    /**
     * Runs once per entity name per Context. For a narrow entity the order is: wide entity first
     * plus base checks against it, one entity pass, full checks and merges against the wide
     * entity, then a second pass with retry set. Every entity ends with postProcessFinally.
     */
    public void postProcess(Context context, MetaApi api, MetaEntity entity){
        // The key joins the string form of the MetaEntity class with the entity name, so entities
        // sharing a name share one mark.
        String postProcessedKey = MetaEntity.class + "$postProcessed$" + entity.getName();
        // The mark is set before any work, so the recursive call made for a wide entity in
        // postProcessNarrowBase does not start this entity again.
        if(null != context.getAttribute(postProcessedKey)) {
            return;
        }

        //mark as post processed.
        context.setAttribute(postProcessedKey, Boolean.TRUE);

        //1. process narrow base.
        if(entity.isNarrowEntity()) {
            // The wide entity must be complete, and the narrow fields aligned with it, before the
            // first entity pass runs.
            postProcessNarrowBase(context, api, entity);
        }

        //2. process entity.
        doPostProcessEntity(context, api, entity, false);

        //3. process narrow full.
        if(entity.isNarrowEntity()) {
            // Runs after the first pass, when this entity's own columns, types and relations exist
            // to be compared with the wide ones.
            postProcessNarrowFull(context, api, entity);

            //4. completed narrow entity.
            doPostProcessEntity(context, api, entity, true);
        }

        //5. finally
        postProcessFinally(api, entity);
    }

    /**
     * One entity pass. retry is true only for the second pass of a narrow entity; through
     * postProcessBase it skips work that must happen once: data-source registration and creating
     * relations from referenceTo fields, which would otherwise be added a second time.
     */
    protected void doPostProcessEntity(Context context, MetaApi api, MetaEntity entity, boolean retry){
        //1.basic
        postProcessBase(api, entity, retry);

        //basic
        if(Strings.isEmpty(entity.getPath())) {
            // The path is set here, before processRemote, which copies it as the default service
            // path.
            if(null != strategy) {
                entity.setPath("/" + strategy.entityPath(entity.getName()));
            }else{
                entity.setPath("/" + Strings.lowerUnderscore(entity.getName()));
            }
        }
        // Cascade delete inherits the api setting only when the entity leaves it unset.
        if(null == entity.getCascadeDelete()) {
            entity.setCascadeDelete(api.getCascadeDelete());
        }

        //other processors
        for(EntityDefProcessor processor : processors) {
            // Processors see the entity after base resolution but before remote, generation and
            // security settings are applied.
            processor.postProcess(context, api, entity);
        }

        //remote service
        processRemote(api, entity);

        //body
        processGenerates(api, entity);

        //security config.
        processSecurity(api, entity);

        //2.resolve others
        postProcessMeanings(api, entity);
        // Runs on both passes, after meanings have been assigned to fields.
        postProcessInputs(api, entity);

        //sort field
        sortFields(entity);

        //3.resolve extends
        for(EntityDefProcessor processor : processors) {
            // Processors' completeProcess sees fields already in their final order.
            processor.completeProcess(context, api, entity);
        }
    }

    /**
     * Requires the wide entity to exist and finishes its post-processing first; that recursive
     * call returns at once if the wide entity was already done in this Context.
     */
    protected void postProcessNarrowBase(Context context, MetaApi api, MetaEntity entity) {
        MetaEntity wideEntity = api.getEntity(entity.getWideEntity());
        if(null == wideEntity) {
            throw new IllegalStateException("The wide entity '" + entity.getWideEntity() + "' not found");
        }

        //process first
        postProcess(context, api, wideEntity);

        // A narrow entity may repeat the wide table name in any letter case but may not name a
        // different table; the wide table is then always adopted and marked as declared.
        if(entity.isTableNameDeclared() && !entity.getTable().equalsIgnoreCase(wideEntity.getTable())) {
            throw new IllegalStateException("Can't defined table '" + entity.getTable() + "' at narrow entity!");
        }

        //update table name
        entity.setTable(wideEntity.getTable());
        entity.setTableNameDeclared(true);

        //update fields
        for(MetaField field : entity.getFields().values()) {
            // Every narrow field must exist on the wide entity, and checkAndApplyBaseOfWide aligns
            // it with its wide counterpart.
            MetaField wideField = wideEntity.getField(field.getName());
            if(null == wideField) {
                throw new IllegalStateException("Can't defined new field '" + field.getName() + "' at narrow entity");
            }
            field.checkAndApplyBaseOfWide(wideField);
        }
    }

    /**
     * Runs after the narrow entity's first pass. The wide entity is not null-checked here because
     * postProcessNarrowBase already required it.
     */
    protected void postProcessNarrowFull(Context context, MetaApi api, MetaEntity entity) {
        MetaEntity wideEntity = api.getEntity(entity.getWideEntity());

        //check and apply for fields
        for(MetaField field : entity.getFields().values()) {
            MetaField wideField = wideEntity.getField(field.getName());
            if(null == wideField) {
                throw new IllegalStateException("Can't defined new field '" + field.getName() + "' at narrow entity");
            }

            // A column change fails only when written explicitly. A type change fails when given
            // and different ignoring case. Length fails only when both lengths exist and the
            // narrow one is larger. Example: with wide length 20, narrow 10 passes, narrow 50
            // fails and a null narrow length passes.
            if(field.isColumnNameDeclared() && !wideField.getColumn().equalsIgnoreCase(field.getColumn())) {
                throw new IllegalStateException("Can't change column to '" + field.getColumn() + "' at narrow field '" + field.getName() + "'");
            }

            if(!Strings.isEmpty(field.getType()) && !field.getType().equalsIgnoreCase(wideField.getType())) {
                throw new IllegalStateException("Can't change type to '" + field.getType() + "' at narrow field '" + field.getName() + "'");
            }

            if(null != field.getLength() && null != wideField.getLength() && field.getLength() > wideField.getLength()) {
                throw new IllegalStateException("Can't change length to '" + field.getLength() + "' at narrow field '" + field.getName() + "'");
            }

            //clear invalid values
            field.setColumn(null);
            // Column, nullability and column default are cleared on the narrow field before
            // applyWide merges the wide field into it.
            field.setColumnNull(null);
            field.setColumnDefault(null);

            MetaUtils.applyWide(field, wideField, "order");
        }

        //check and apply for relations
        for(MetaRelation relation : entity.getRelations().values()) {
            MetaRelation wideRelation = wideEntity.getRelation(relation.getName());

            // A relation missing from the wide entity is allowed only if it is logical or neither
            // many-to-one nor many-to-many; a relation the wide entity does have is merged from
            // it.
            if(null == wideRelation && !relation.isLogical() && (relation.isManyToOne() || relation.isManyToMany())) {
                throw new IllegalStateException("Can't defined new relation '" + relation.getName() + "' with many-to-one or many-to-many type at narrow entity");
            }

            if(null != wideRelation) {
                MetaUtils.applyWide(relation, wideRelation);
            }
        }
    }

    /**
     * Last step for every entity: any field with a data type but no resolved type yet gets one.
     */
    protected void postProcessFinally(MetaApi api, MetaEntity entity) {
        entity.getFields().values().forEach(field -> {
            if(null == field.getResolvedType() && !Strings.isEmpty(field.getDataType())) {
                field.setResolvedType(Types.resolveType(api, field.getDataType()));
            }
        });
    }

    /**
     * Assigns orders in two rounds and then sorts the field map. First, fields with neither order
     * nor before/after get consecutive numbers, and an explicit order moves the counter to one
     * past itself. Example: a (none), b (order 5), c (none), d (after a) gives a=1, b=5, c=6 and
     * leaves d untouched; the second round then puts d at 1 + 0.1 = 1.1.
     */
    protected void sortFields(MetaEntity entity) {
        float order = 1f;

        for(MetaField field : entity.getFields().values()) {
            if(null == field.getOrder()) {
                if(Strings.isEmpty(field.getBefore()) && Strings.isEmpty(field.getAfter())) {
                    field.setOrder(order);
                    order += 1f;
                }
            }else{
                order = field.getOrder() + 1f;
            }
        }

        for(MetaField field : entity.getFields().values()) {
            // Each field starts with a fresh cycle-detection set; fields that already have an
            // order return at once.
            calcOrderByBeforeOrAfter(new HashSet<>(), entity, field);
        }

        // Sorts the fields with the ordered comparator, on the order values just assigned.
        MetaUtils.sort(entity.getFields(), Comparators.ORDERED_COMPARATOR);
    }

    /**
     * Resolves the target first, recursing along before/after chains, then puts the field 0.1
     * before or after it; before wins if both are given. doing holds the names on the current
     * chain, so a chain that comes back to one of them throws. Two fields placed after the same
     * target get the same value.
     */
    protected void calcOrderByBeforeOrAfter(Set<String> doing, MetaEntity entity, MetaField field) {
        if(null != field.getOrder()) {
            return;
        }

        // Lower-cased so a cycle is found even when the names are written in different letter
        // case.
        String name = field.getName().toLowerCase();

        if(doing.contains(name)) {
            throw new IllegalStateException("Cyclic before or after between fields [" + Strings.join(doing, ',') + "'");
        }

        doing.add(name);

        if(!Strings.isEmpty(field.getBefore())) {
            MetaField target = entity.getField(field.getBefore());
            if(null == target) {
                throw new IllegalStateException("The before field '" + field.getBefore() + "' defined at '" + field.getName() + "' not exists");
            }

            calcOrderByBeforeOrAfter(doing, entity, target);

            field.setOrder(target.getOrder() - 0.1f);
        }else if(!Strings.isEmpty(field.getAfter())) {
            MetaField target = entity.getField(field.getAfter())   ;
            if(null == target) {
                throw new IllegalStateException("The after field '" + field.getAfter() + "' defined at '" + field.getName() + "' not exists");
            }

            calcOrderByBeforeOrAfter(doing, entity, target);

            field.setOrder(target.getOrder() + 0.1f);
        }

        // Removed once the chain returns, so a field reached from separate chains is not taken for
        // a cycle.
        doing.remove(name);
    }

    public void postProcessBase(MetaApi api, MetaEntity entity) {
        // Public entry for base resolution as it runs on the first pass.
        postProcessBase(api, entity, false);
    }

    /**
     * Base resolution shared by both passes, in this order: ui and $fields adjustments, key
     * checks, per-field resolution, relations built from referenceTo fields, relation checks and
     * redundant fields.
     */
    protected void postProcessBase(MetaApi api, MetaEntity entity, boolean retry) {
        // A data source named by the entity is registered with a null value, on the first pass
        // only; names already known are left alone.
        if(!retry && !Strings.isEmpty(entity.getDataSource()) && !api.getExtraDataSources().containsKey(entity.getDataSource())) {
            api.getExtraDataSources().put(entity.getDataSource(), null);
        }

        //ui
        if(null != entity.getUi()) {
            // ui scopes replace the entity scopes, and ui fields are applied as extension fields.
            MetaEntityUI ui = entity.getUi();
            if( null != ui.getScopes()) {
                entity.setScopes(ui.getScopes());
            }
            if(null != ui.getFields()) {
                entity.applyExtensionFields(entity.getUi().getFields());
            }
        }

        //$fields
        if(null != entity.get$fields()) {
            MetaEntity.$Fields $fields = entity.get$fields();

            //disable
            if(null != $fields.getDisable()) {
                // Disabled names are removed from the field map first, so the internal, filterable
                // and sortable lists below must not name them.
                $fields.getDisable().forEach(entity.getFields()::remove);
            }
            //internal
            if(null != $fields.getInternal()) {
                // Each list is checked in full before any field changes, so a bad name fails
                // without a partial update; filterable and sortable follow the same pattern.
                Set<String> names = $fields.getInternal();

                names.forEach(name -> {
                    if(null == entity.getField(name)) {
                        throw new IllegalStateException("The field '" + name + "' not exists, check '$fields.internal'");
                    }
                });

                entity.getFields().values().forEach(f -> {
                    if(names.contains(f.getName())) {
                        f.setInternal(true);
                    }
                });
            }

            if(null != $fields.getFilterable()) {
                Set<String> names = $fields.getFilterable();

                names.forEach(name -> {
                    if(null == entity.getField(name)) {
                        throw new IllegalStateException("The field '" + name + "' not exists, check '$fields.filterable'");
                    }
                });

                entity.getFields().values().forEach(f -> {
                    if(names.contains(f.getName())) {
                        f.setFilterable(true);
                    }
                });
            }

            if(null != $fields.getSortable()) {
                Set<String> names = $fields.getSortable();

                names.forEach(name -> {
                    if(null == entity.getField(name)) {
                        throw new IllegalStateException("The field '" + name + "' not exists, check '$fields.sortable'");
                    }
                });

                entity.getFields().values().forEach(f -> {
                    if(names.contains(f.getName())) {
                        f.setSortable(true);
                    }
                });
            }
        }

        //key fields
        entity.getKeys().forEach((name, fieldNames) -> {
            // Every field named in every key must exist on the entity.
            for(String fieldName : fieldNames) {
                if(null == entity.getField(fieldName)) {
                    throw new IllegalStateException("Field '" + fieldName + "' not found, check key '" + name + "'");
                }
            }
        });

        //field
        Map<String, MetaRelation> manyToOneRelations = new WrappedCaseInsensitiveMap<>();
        entity.getFields().values().forEach(field -> {
            postProcessField(api, entity, field);
            // referenceTo relations are created only on the first pass, since the retry pass would
            // add them again.
            if(!retry && !Strings.isEmpty(field.getReferenceTo())) {
                postProcessReferenceTo(api, entity, field, manyToOneRelations);
            }
        });

        //many-to-one relations
        if(!retry && !manyToOneRelations.isEmpty()) {
            // Composite-id relations are added only after every field has contributed its join
            // field.
            processReferenceToCompositeId(api, entity, manyToOneRelations);
        }

        //relation
        if(null != entity.getUi() && null != entity.getUi().getRelations()) {
            // ui relations are applied as extensions before the relation checks run.
            entity.applyExtensionRelations(entity.getUi().getRelations());
        }
        entity.getRelations().values().forEach(r -> postProcessRelation(api, entity, r));

        //redundant fields.
        entity.getFields().values().forEach(field -> {
            // Redundant fields come after relations exist, because they look up their source
            // relation by name.
            if(field.isRedundant()) {
                postProcessRedundantField(api, entity, field);
            }
        });
    }

    /**
     * A meaning marked unique is skipped once any field already carries it; otherwise the field
     * returned by match, if any, takes the meaning's name, replacing a meaning it had before.
     */
    protected void postProcessMeanings(MetaApi api, MetaEntity entity) {
        api.getMeanings().values().forEach(meaning -> {
            String name = meaning.getName();
            if(meaning.isUnique() && entity.getFields().values().stream().anyMatch(f -> Strings.equals(name, f.getMeaning()))) {
                return;
            }

            MetaField field = meaning.match(entity.getFields().values());

            if(null != field) {
                field.setMeaning(meaning.getName());
            }
        });
    }

    /**
     * A field with an explicit input only gets defaults from the api input of that type, and an
     * unknown type is left as it is. Any other field takes the first input, in SORT_COMPARATOR
     * order, whose match accepts it, along with that input's type and params.
     */
    protected void postProcessInputs(MetaApi api, MetaEntity entity) {
        Set<MetaInput> inputs = new TreeSet<>(MetaInput.SORT_COMPARATOR);
        inputs.addAll(api.getInputs().values());

        for(MetaField field : entity.getFields().values()) {
            String inputType = field.getInput();

            if(!Strings.isEmpty(field.getInput())) {
                MetaInput input = api.getInput(inputType);

                if(null != input) {
                    input.checkAndSetDefault(field);
                }

                continue;
            }

            for(MetaInput input : inputs) {
                if(input.match(entity, field)) {
                    input.checkAndSetDefault(field);
                    field.setInput(input.getType());
                    field.setInputParams(input.getParams());
                    break;
                }
            }
        }
    }

    /**
     * Remote entities default their service path to the entity path, need a service name the api
     * knows, keep the service and its URL without a trailing slash, and turn off every generated
     * operation.
     */
    protected void processRemote(MetaApi api, MetaEntity entity) {
        if(entity.isRemote() && Strings.isEmpty(entity.getServicePath())) {
            entity.setServicePath(entity.getPath());
        }

        if(entity.isRemote()) {
            if(Strings.isEmpty(entity.getServiceName())) {
                throw new IllegalStateException("The 'service' must not be empty for remote entity '" + entity.getName() + "'");
            }

            MetaService service = api.getService(entity.getServiceName());

            if(null == service) {
                throw new IllegalStateException("Service '" + entity.getServiceName() + "' not found at entity '" + entity.getName() + "'");
            }

            entity.setServiceObject(service);
            entity.setServiceUrl(Paths.suffixWithoutSlash(service.getUrl()));
            entity.getGens().setAll(false);

            log.info("Found remote entity '{}', url : {}", entity.getName(), entity.getServiceUrl());
        }
    }

    /**
     * An explicit generates string replaces the entity's gens, and every extra operation name must
     * be a CrudOperation bean. When nothing is declared, the api gens are copied in.
     */
    protected void processGenerates(MetaApi api, MetaEntity entity) {
        if(!Strings.isEmpty(entity.getGenerates())) {
            entity.setGens(GensParser.parse(entity.getGenerates()));

            for(String name : entity.getGens().getOthers()) {
                if(null == factory.tryGetBean(CrudOperation.class, name)) {
                    throw new IllegalStateException("Unsupported operation '" + name + "'");
                }
            }
        }
        if(!entity.getGens().isAnyDeclared()) {
            MetaUtils.tryCopy(api.getGens(), entity.getGens());
        }

        // Without an identity field and without a Java class, find, update and delete are turned
        // off whatever was declared.
        if(!hasId(entity) && Strings.isEmpty(entity.getClassName())) {
            log.warn("Entity '{}' has no primary key, can't create 'Find, Update, Delete' operations", entity.getName());

            //todo: support id fields
            entity.getGens().setUpdate(false);
            entity.getGens().setFind(false);
            entity.getGens().setDelete(false);
        }
    }

    /**
     * Takes the first security found among the entity, the api's $entities default and the api
     * itself. It then resolves inherited user and client settings, turns scopes into permissions
     * and compiles the entity's filters.
     */
    protected void processSecurity(MetaApi api, MetaEntity entity) {
        MetaSecurity security = entity.getSecurity();
        if(null == security && null != api.get$entities() && null != api.get$entities().getSecurity()) {
            security = api.get$entities().getSecurity();
        }
        if(null == security && null != api.getSecurity()) {
            security = api.getSecurity();
        }

        //resolve parent entity security
        if(null != security && Strings.isNotBlank(security.getParent())) {
            // Walks up the parent chain. Each step needs the parent to exist, to differ from the
            // current child and to have security; a parent with neither user/client settings nor a
            // parent of its own fails. Visited names are kept in lower case to detect cycles.
            Set<String> parents = new HashSet<>();

            MetaEntity childEntity = entity;
            MetaSecurity childSecurity = security;

            for(;;) {
                MetaEntity parentEntity = api.getEntity(childSecurity.getParent());
                if(null == parentEntity) {
                    throw new IllegalStateException("Parent entity '" + childSecurity.getParent() + "' not found, check security config at child entity '" + childEntity.getName() + "'");
                }

                if(parentEntity.getName().equals(childEntity.getName())) {
                    throw new IllegalStateException("Parent entity '" + childSecurity.getParent() + "' cannot be itself , check security config at child entity '" + childEntity.getName() + "'");
                }

                if(null == parentEntity.getSecurity()) {
                    throw new IllegalStateException("Security of parent entity '" + parentEntity.getName() + "' must be configured");
                }

                // The first parent that declares user or client ends the walk; its user and client
                // are both copied into the security object in use.
                if(parentEntity.getSecurity().isUserOrClientDeclared()) {
                    security.setUser(parentEntity.getSecurity().getUser());
                    security.setClient(parentEntity.getSecurity().getClient());
                    break;
                }

                if(Strings.isBlank(parentEntity.getSecurity().getParent())) {
                    throw new IllegalStateException("Security of parent entity '" + parentEntity.getName() + "' must be configured");
                }

                if(parents.contains(parentEntity.getSecurity().getParent().toLowerCase())) {
                    throw new IllegalStateException("Cyclic parent security detected [" + Strings.join(parents, ',') + "], check security config");
                }

                parents.add(parentEntity.getName().toLowerCase());

                childEntity = parentEntity;
                childSecurity = parentEntity.getSecurity();
            }
        }

        //resolve security config.
        if(null != security) {
            // User and client permissions are built separately: every scope string is parsed into
            // one Perms, and the result is resolved against this entity.
            if (security.isUserEnabled()) {
                MetaEntity.Perms perms = new MetaEntity.Perms();
                for (String p : security.getUser().getScopesOrEmpty()) {
                    perms.parse(p);
                }
                entity.setUserPerms(perms.resolve(entity));
            }

            if (security.isClientEnabled()) {
                MetaEntity.Perms perms = new MetaEntity.Perms();
                for (String p : security.getClient().getScopesOrEmpty()) {
                    perms.parse(p);
                }
                entity.setClientPerms(perms.resolve(entity));
            }
        }

        //filters
        if(!entity.getFilters().isEmpty()) {
            // Filters are wrapped in a set carrying the entity's name and source, processed by
            // filtersReader, and the processed set is kept on the entity.
            MetaQueryFilterSet qfs = new MetaQueryFilterSet();
            qfs.setSource(entity.getSource());
            qfs.setName(entity.getName());
            qfs.setFilters(entity.getFilters());
            filtersReader.processFilterSet(qfs);

            entity.setFilterSet(qfs);
        }
    }
    /**
     * Second phase, run after post-processing. Redundant fields and relations are resolved again
     * with all entities available, and entities without a Java class are validated. Then
     * dependencies, row securities, events and logical deletes are resolved before redundancies,
     * logical deletes and row securities are sorted and the ui finishes.
     */
    public void completeProcess(MetaApi api, MetaEntity entity){
        entity.getFields().values().forEach(field -> postProcessRedundantField(api, entity, field));
        entity.getRelations().values().forEach(relation -> processRelation(api, entity, relation));

        if(Strings.isEmpty(entity.getClassName())) {
            // Validation is skipped for class-backed entities.
            validator.validate("Entity(" + entity.getName() + ")", entity);
        }

        resolveDeps(api, entity);
        resolveRowSecurities(api, entity);
        resolveEvents(api, entity);
        completeProcessLogicalDeletes(api, entity);

        MetaUtils.sort(entity.getLocalRedundancies(), MetaEntity.LocalRedundancy.SORT_COMPARATOR);
        MetaUtils.sort(entity.getLogicalDeletes(), SecurityMatchable.SORT_COMPARATOR);
        MetaUtils.sort(entity.getRowSecurities(), SecurityMatchable.SORT_COMPARATOR);

        if(null != entity.getUi()) {
            entity.getUi().complete(api, entity);
        }
    }

    /**
     * Disabled entries are skipped. When either the filter or the delete SQL is missing, a field
     * must be named and must exist; it becomes the resolved field and the filter defaults to the
     * field name plus " = 0", while a missing delete SQL is not filled here. Example: field
     * deleted gives filter "deleted = 0".
     */
    protected void completeProcessLogicalDeletes(MetaApi api, MetaEntity entity) {
        entity.getLogicalDeletes().values().forEach(ld -> {
            if(!ld.isEnabled()) {
                return;
            }

            if(Strings.isEmpty(ld.getFilterSQL()) || Strings.isEmpty(ld.getDeleteSQL())) {
                if(Strings.isEmpty(ld.getField())) {
                    throw new IllegalStateException("The deleted field must be specified at logical delete configuration");
                }
                MetaField field = entity.getField(ld.getField());
                if(null == field) {
                    throw new IllegalStateException("The field '" + ld.getField() + "' defined at logical delete not exists");
                }

                ld.setResolvedField(field);

                if(Strings.isEmpty(ld.getFilterSQL())) {
                    ld.setFilterSQL(field.getName() + " = 0");
                }
            }

            // An entry with no handler gets a bean named default, resolved as a
            // LogicalDeleteHandler with no provider type.
            MetaBean handler = ld.getHandler();
            if(null == handler) {
                handler = new MetaBean();
                handler.setName("default");
                ld.setHandler(handler);
            }

            String desc = "logicalDeletes[" + ld.getName() + "]";
            resolveMetaBean(api, entity, handler, null, LogicalDeleteHandler.class, desc);
        });
    }

    protected void resolveDeps(MetaApi api, MetaEntity entity) {
        // Computed once; a dependency list already on the entity is kept.
        if(null == entity.getDeps()) {
            List<MetaEntity.Dep> deps = new ArrayList<>();
            resolveDeps(api, entity, deps);
            entity.setDeps(deps);
        }
    }

    /**
     * Each many-to-one relation becomes a dependency on its target entity, in relation order;
     * other relation types are ignored.
     */
    protected void resolveDeps(MetaApi api, MetaEntity entity, List<MetaEntity.Dep> deps) {
        for(MetaRelation relation : entity.getRelations().values()) {
            if(!relation.isManyToOne()){
                continue;
            }

            MetaEntity target = api.getEntity(relation.getTargetEntity());

            deps.add(new MetaEntity.Dep(relation, target));
        }
    }

    /**
     * Each enabled row security not yet resolved gets type default when unset. With a parent
     * entity it must inherit from exactly one parent security of the same type, through one
     * many-to-one relation to the parent, and the parent needs a single identity. Provider and
     * handler beans are resolved last.
     */
    protected void resolveRowSecurities(MetaApi api, MetaEntity entity) {
        entity.getRowSecurities().values().forEach(rowSecurity -> {
            if(!rowSecurity.isEnabled()) {
                return;
            }

            if(rowSecurity.isResolved()) {
                return;
            }

            if(Strings.isEmpty(rowSecurity.getType())) {
                rowSecurity.setType("default");
            }

            //resolve inherit parent
            if(!Strings.isEmpty(rowSecurity.getParent())) {
                MetaEntity parentEntity = api.getEntity(rowSecurity.getParent());
                if(null == parentEntity) {
                    throw new IllegalStateException("Parent entity '" + rowSecurity.getParent() + "' not found, check row security config");
                }
                if(!parentEntity.hasRowSecurities()) {
                    throw new IllegalStateException("Row security of parent entity '" + parentEntity.getName() + "' must be configured");
                }
                // The parent's row securities are resolved first, recursively, so a resolved one
                // can be taken from it below.
                if(!isRowSecuritiesResolved(parentEntity)) {
                    resolveRowSecurities(api, parentEntity);
                }
                if(parentEntity.getIdentity().size() != 1) {
                    throw new IllegalStateException("Parent entity '" + rowSecurity.getParent() + "' must be single identity, check row security config");
                }

                //parent cannot have parent.
                for(MetaRowSecurity parentRowSecurity : parentEntity.getRowSecurities().values()) {
                    if(!Strings.isEmpty(parentRowSecurity.getParent())) {
                        throw new IllegalStateException("Parent entity '" + rowSecurity.getParent() + "' can not define row security with parent again");
                    }
                }

                // Exactly one row security of this type must come back for the parent; zero or
                // several fail.
                List<MetaRowSecurity> securities = parentEntity.getRowSecurities(rowSecurity.getType());
                if(securities.isEmpty()) {
                    throw new IllegalStateException("Can't found enabled row security with type '" + rowSecurity.getType() + "' at parent '" + parentEntity.getName() + "'");
                }
                if(securities.size() > 1) {
                    throw new IllegalStateException("Enabled row security with type '" + rowSecurity.getType() + "' at parent '" + parentEntity.getName() + "' must be single");
                }

                MetaRowSecurity parentSecurity = securities.get(0);
                MetaRelation relation;

                //determinate target relation
                if(!Strings.isEmpty(rowSecurity.getRelation())) {
                    // A named relation must exist, be many-to-one and target the parent entity,
                    // compared ignoring case.
                    relation = entity.getRelation(rowSecurity.getRelation())   ;
                    if(null == relation) {
                        throw new IllegalStateException("Relation '" + rowSecurity.getRelation() + "' not exists, check row security config");
                    }
                    if(!relation.isManyToOne()) {
                        throw new IllegalStateException("Relation '" + rowSecurity.getRelation() + "' must be many-to-one, check row security config");
                    }
                    if(!relation.getTargetEntity().equalsIgnoreCase(rowSecurity.getParent())) {
                        throw new IllegalStateException("Invalid target entity at relation '" + rowSecurity.getRelation() + "', check row security config");
                    }
                }else{
                    // With no relation named, the entity must have exactly one many-to-one
                    // relation targeting the parent.
                    List<MetaRelation> relations = entity.getTargetRelations(parentEntity.getName(), MetaRelation.Type.MANY_TO_ONE);
                    if(relations.isEmpty()) {
                        throw new IllegalStateException("Can't found to-one relation reference to parent entity '" + parentEntity.getName() + "', check row security config");
                    }
                    if(relations.size() > 1) {
                        throw new IllegalStateException("Found multi to-one relations reference to parent entity '" + parentEntity.getName() + "', check row security config");
                    }
                    relation = relations.get(0);
                }

                // Only the first join field is used, matching the single-identity rule for the
                // parent.
                MetaField field = entity.getField(relation.getJoinFields().get(0).local);

                MetaRowSecurity.Parent parent = new MetaRowSecurity.Parent();
                parent.setEntity(parentEntity);
                // The parent's only identity field becomes the parent id.
                parent.setId(parentEntity.getIdentity().values().iterator().next());
                parent.setSecurity(parentSecurity);
                parent.setLocalRelation(relation);
                parent.setLocalField(field);

                rowSecurity.setResolvedParent(parent);
            }

            resolveMetaBean(api, entity, rowSecurity, RowSecurityProvider.class, RowSecurityHandler.class, "rowSecurity[" + rowSecurity.getName() + "]");
        });
    }

    /**
     * A null map counts as resolved; otherwise every entry must report resolved.
     */
    protected boolean isRowSecuritiesResolved(MetaEntity entity) {
        if(null == entity.getRowSecurities()) {
            return true;
        }

        for(MetaRowSecurity rs : entity.getRowSecurities().values()) {
            if(!rs.isResolved()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Event names are checked ignoring case, even when their handler list is empty; each handler
     * is resolved with its list index in the description.
     */
    protected void resolveEvents(MetaApi api, MetaEntity entity) {
        entity.getOnEvents().forEach((event, handlers) -> {

            if(!MetaEntityOnEvent.isEventIgnoreCase(event)) {
                throw new IllegalStateException("Invalid event '" + event + "'");
            }

            if(null == handlers || handlers.isEmpty()){
                return;
            }

            for(int i=0; i < handlers.size(); i++) {
                MetaEntityOnEvent handler = handlers.get(i);

                String desc = "onEvents[" + i + "]";

                resolveMetaBean(api, entity, handler, EntityEventHandlerFactory.class, EntityEventHandler.class, desc);
            }
        });
    }

    /**
     * Per-field resolution run on each pass: default title, resolved type, format, validation
     * rules, option set, and encoder and decoder beans.
     */
    protected void postProcessField(MetaApi api, MetaEntity entity, MetaField field){
        //title
        if(Strings.isEmpty(field.getTitle())) {
            // The title is derived from the name only when none is set; read recorded earlier
            // whether a title was written.
            field.setTitle(nameToTitle(field.getName()));
        }

        //resolve type
        if(!Strings.isEmpty(field.getDataType())) {
            field.setResolvedType(Types.resolveType(api, field.getDataType()));
        }

        //resolve format
        if(Strings.isEmpty(field.getFormat())) {
            // With no format set, every api format is tried and each match overwrites the one
            // before, so the last matching format in map order is kept.
            for(MetaFormat format : api.getFormats().values()) {
                if(format.match(entity, field)) {
                    field.setFormat(format.getName());
                    field.setResolvedFormat(format);
                }
            }
        }else if(!MetaFormat.isNone(field.getFormat())) {
            // A format name for which MetaFormat.isNone is true skips format resolution; any other
            // name must be an api format.
            MetaFormat format = api.getFormat(field.getFormat());
            if(null == format) {
                throw new IllegalStateException("Invalid format '" + field.getFormat() + "' at field '" + field.getName() + "'");
            }

            field.setResolvedFormat(format);
        }

        //resolve validate expression
        if(!Strings.isEmpty(field.getValidate())) {
            MetaFormat format;
            // The validate expression is parsed into the object returned by copyNew of the
            // resolved format, or into a new format, and that object becomes the field's resolved
            // format.
            if(null != field.getResolvedFormat()) {
                format = field.getResolvedFormat().copyNew();
            }else{
                format = new MetaFormat();
            }
            field.setResolvedFormat(format);
            ValidateExprParser.parse(field.getValidate(), format);
        }

        //options
        if(!Strings.isEmpty(field.getOptions())) {
            MetaOptionSet os = api.getOptionSet(field.getOptions());
            if(null == os) {
                throw new IllegalStateException("The options '" + field.getOptions() + "' defined at field '" + field.getName() + "' not exists");
            }

            field.setOptionSet(os);

            // An option set's title replaces the title only when none was written, including one
            // just derived from the field name.
            if(!field.isTitleDeclared() && !Strings.isEmpty(os.getTitle())) {
                field.setTitle(os.getTitle());
            }
        }

        //processor
        resolveMetaBean(api, field, field.getEncoder(), FieldEncoder.class, "field[" + field.getName() + "].encoder");
        // The decoder is resolved the same way as the encoder just above, against FieldDecoder.
        resolveMetaBean(api, field, field.getDecoder(), FieldDecoder.class, "field[" + field.getName() + "].decoder");
    }

    /**
     * Only queryable relations are checked: a one-to-many or many-to-many relation may not be
     * queried when its target entity is remote.
     */
    protected void postProcessRelation(MetaApi api, MetaEntity entity, MetaRelation relation) {
        if(relation.isQueryable()) {
            String targetEntityName = relation.getTargetEntity();

            if(relation.isOneToMany() && api.getEntity(targetEntityName).isRemote()){
                throw new IllegalStateException("Query one-to-many remote entity '" + targetEntityName + "' not supported!");
            }

            if(relation.isManyToMany() && api.getEntity(targetEntityName).isRemote()) {
                throw new IllegalStateException("Query many-to-many remote entity '" + targetEntityName + "' not supported!");
            }
        }
    }

    /**
     * Copies settings from a domain into the field. A domain marked none skips this, and a named
     * domain must exist. Otherwise the entity-qualified name is tried first, then the bare field
     * name, which counts only if that domain has auto mapping. Example: field email on User looks
     * up User.email, then email.
     */
    protected void processDomain(MetaApi api, MetaEntity entity, MetaField field) {
        if(MetaDomain.isNone(field.getDomain())) {
            return;
        }

        MetaDomain domain;
        if(!Strings.isEmpty(field.getDomain())) {
            domain = api.getDomain(field.getDomain());
            if(null == domain) {
                throw new IllegalStateException("Domain '" + field.getDomain() + "' no found, check field '" + field.getName() + "'");
            }
        }else{
            domain = api.getDomain(entity.getName() + "." + field.getName());
            if(null == domain) {
                domain = api.getDomain(field.getName());

                if(null != domain && !domain.isAutoMapping()) {
                    domain = null;
                }
            }
        }

        if(null != domain) {
            // Narrow entities copy through tryCopyFromDomain, other entities through
            // MetaUtils.tryCopy.
            if(entity.isNarrowEntity()) {
                field.tryCopyFromDomain(domain);
            }else{
                MetaUtils.tryCopy(domain, field);
            }
        }
    }

    /**
     * Links a redundant field to the field it mirrors across a many-to-one relation. The relation
     * must exist and be many-to-one, and the source field must exist on the target entity. Type is
     * copied from the source, and both entities record the link.
     */
    protected void postProcessRedundantField(MetaApi api, MetaEntity entity, MetaField field) {
        if(!field.isRedundant()) {
            return;
        }

        String fromRelationName = field.getFromRelation();
        String fromFieldName    = field.getFromField();

        MetaRelation fromRelation = entity.getRelation(fromRelationName);
        if(null == fromRelation) {
            throw new IllegalStateException("The from relation '" + fromRelationName + "' not exists, check redundant field '" + field.getName() + "'");
        }
        if(!fromRelation.isManyToOne()) {
            throw new IllegalStateException("The from relation '" + fromRelationName + "' must be many-to-one, check redundant field '" + field.getName() + "'");
        }

        MetaEntity fromEntity = api.getEntity(fromRelation.getTargetEntity());
        MetaField  fromField  = fromEntity.getField(fromFieldName);
        if(null == fromField) {
            throw new IllegalStateException("The from field '" + fromFieldName + "' not exists at entity '" + fromEntity.getName() + ", check redundant field '" + field.getName() + "'");
        }

        fromField.tryCopyTypeTo(field);
        // A redundant field without a required flag is required when the relation is not optional
        // and the source field is required.
        if(null == field.getRequired() && null != fromRelation.getOptional()) {
            field.setRequired(!fromRelation.getOptional() && fromField.isRequired());
        }

        //update default settings.
        if(null == field.getCreatable()) {
            // Redundant fields default to neither creatable nor updatable, and the source field
            // defaults to not updatable; explicit values on either are kept.
            field.setCreatable(false);
        }
        if(null == field.getUpdatable()) {
            field.setUpdatable(false);
        }
        if(null == fromField.getUpdatable()) {
            fromField.setUpdatable(false);
        }

        //join fields
        Map<MetaField,MetaField> joinFields = new LinkedHashMap<>();
        // Maps each local join field to its target field in join order; the same map is shared by
        // the local and foreign records.
        for(MetaRelation.JoinField jf : fromRelation.getJoinFields()) {
            joinFields.put(entity.getField(jf.local), fromEntity.getField(jf.target));
        }

        //local redundancy
        MetaEntity.LocalRedundancy localRedundancy = new MetaEntity.LocalRedundancy();
        localRedundancy.setField(field);
        localRedundancy.setJoinRelation(fromRelation);
        localRedundancy.setJoinFields(joinFields);
        localRedundancy.setFromEntity(fromEntity);
        localRedundancy.setFromField(fromField);

        // Recorded under the local field name on this entity; the mirror record goes under the
        // source field name on the target entity.
        entity.addLocalRedundancy(field.getName(), localRedundancy);

        //foreign redundancy
        MetaEntity.ForeignRedundancy foreignRedundancy = new MetaEntity.ForeignRedundancy();
        foreignRedundancy.setField(fromField);
        foreignRedundancy.setJoinRelation(fromRelation);
        foreignRedundancy.setJoinFields(joinFields);
        foreignRedundancy.setToEntity(entity);
        foreignRedundancy.setToField(field);

        fromEntity.addForeignRedundancy(fromField.getName(), foreignRedundancy);
    }

    /**
     * Builds a many-to-one relation from a field's referenceTo value, written as Entity or
     * Entity.Field; a dot at position 0 is not taken as a separator. The target must exist and
     * have an identity. With a composite identity the referenced field must be named, and a named
     * field must be an identity. The field takes its type from the target field.
     */
    private void postProcessReferenceTo(MetaApi api, MetaEntity entity, MetaField field, Map<String, MetaRelation> multiToOneRelations){
        //Format:1. Entity 2. Entity.Field
        int dotIndex = field.getReferenceTo().indexOf('.');
        String targetEntityName, targetFieldName;

        if(dotIndex > 0) {
            targetEntityName  = field.getReferenceTo().substring(0, dotIndex);
            targetFieldName = field.getReferenceTo().substring(dotIndex + 1);
        }else{
            targetEntityName  = field.getReferenceTo();
            targetFieldName = null;
        }

        //target entity must be exists
        MetaEntity targetEntity = api.getEntity(targetEntityName);
        if(null == targetEntity) {
            throw new IllegalStateException("The target entity '" + targetEntityName + "' not exists");
        }

        //target entity must have id
        Map<String, MetaField> targetEntityId = targetEntity.getIdentity();
        if(targetEntityId.isEmpty()) {
            throw new IllegalStateException("The target entity '" + targetEntityName + "' has no id");
        }

        //could not resolve referenced field automatically
        if(targetEntityId.size() > 1 && Strings.isEmpty(targetFieldName)) {
            throw new IllegalStateException("The ref field must be specified for entity '" + targetEntityName + "' with composite id");
        }

        MetaField targetField;
        if(!Strings.isEmpty(targetFieldName)) {
            targetField = targetEntity.getField(targetFieldName);
            if(null == targetField) {
                throw new IllegalStateException("The referenced field '" + field.getReferenceTo() + "' not exists");
            }
            if(!targetField.isIdentity()) {
                throw new IllegalStateException("The referenced field '" + field.getReferenceTo() + "' must be identity");
            }
        }else{
            // With no field named and a single identity, findUniqueIdentity supplies the target
            // field.
            targetField = targetEntity.findUniqueIdentity();
            if(null == targetField) {
                throw new IllegalStateException("The target entity '" + targetEntityName + "' has composite id, the ref field must be specified");
            }
        }

        //copy type and length
        targetField.tryCopyTypeTo(field);

        //relation name
        String name = field.getRelationName();

        //composite id
        if(targetEntityId.size() > 1) {
            // Composite ids group fields by relation name, which defaults to the target name with
            // a lower-case first letter. The first field creates the relation and gives it
            // optional and logical; every field adds one join field. Example: target Order with id
            // orderNo and lineNo, and fields referencing Order.orderNo and Order.lineNo, give one
            // relation order with two join fields.
            if(Strings.isEmpty(name)) {
                name = Strings.lowerFirst(targetEntityName);
            }
            MetaRelation relation = multiToOneRelations.get(name);
            if(null == relation) {
                relation = new MetaRelation();
                relation.setName(name);
                relation.setType(MetaRelation.Type.MANY_TO_ONE);
                relation.setTargetEntity(targetEntity.getName());
                relation.setOptional(!field.isRequired());

                relation.setLogical(field.getLogical());
                field.setLogical(null);
                field.setPersist(null);

                multiToOneRelations.put(name, relation);
            }

            relation.addJoinField(new MetaRelation.JoinField(field.getName(), targetField.getName()))   ;
            return;
        }

        //determinate relation name
        if(Strings.isEmpty(name)) {
            String prefix;
            // Relation names are derived from the field name. For example, with target "Role": a
            // field "roleIdOwner" gives "role" plus "Owner" in lower camel case, a field "role"
            // gives "role", and a field "manager" gives "manager" joined with "Role". The suffix
            // is taken from after the target name and its "Id".
            if(Strings.startsWithIgnoreCase(field.getName(), targetEntityName + "Id")) {
                String suffix = field.getName().substring(targetEntityName.length() + 2);
                prefix = Strings.lowerCamel(targetEntityName, suffix);
            }else if(field.getName().equalsIgnoreCase(targetEntityName)) {
                prefix = Strings.lowerFirst(targetEntityName);
            }else{
                prefix = Strings.lowerCamel(field.getName(), targetEntityName);
            }

            // Tries the prefix itself, then prefix_2 up to prefix_9, stopping at the first name no
            // existing relation uses. Example: if role is taken, role_2 is next.
            for(int i=1;i<10;i++) {
                name = prefix + (i > 1 ? "_" + String.valueOf(i) : "");
                if(entity.getRelation(name) == null){
                    break;
                }
            }
        }else if(null != entity.getRelation(name)){
            // An explicitly written relation name must not collide with an existing relation.
            throw new IllegalStateException("The relation name '" + name + "' defined at field '" + field.getName() + "' already exists!");
        }

        //relation title
        String title = field.getTitle();
        if(!Strings.isEmpty(title)) {
            // At most one trailing identifier suffix is removed, checked in the listed order
            // starting with id, and the title is then trimmed. Example: title Role Id with target
            // Role becomes Role, which is then replaced by the target's title or name.
            if (Strings.endsWithIgnoreCase(title, "id")) {
                title = Strings.removeEndIgnoreCase(title, "id");
            } else if (Strings.endsWithIgnoreCase(title, "唯一标识")) {
                title = Strings.removeEndIgnoreCase(title, "唯一标识");
            } else if (Strings.endsWithIgnoreCase(title, "标识")) {
                title = Strings.removeEndIgnoreCase(title, "标识");
            } else if (Strings.endsWithIgnoreCase(title, "主键")) {
                title = Strings.removeEndIgnoreCase(title, "主键");
            }
            title = title.trim();
            if (title.equalsIgnoreCase(targetEntity.getName())) {
                title = targetEntity.getTitleOrName();
            }
        }

        //creating relation
        MetaRelation relation = new MetaRelation();
        relation.setName(name);
        relation.setTitle(title);
        relation.setType(MetaRelation.Type.MANY_TO_ONE);
        relation.setTargetEntity(targetEntity.getName());
        // Optional follows required: a required field gives a mandatory relation.
        relation.setOptional(!field.isRequired());
        relation.setInternal(field.getInternal());
        relation.setLogical(field.getLogical());

        // The logical flag moves from the field to the relation, and persist is cleared on the
        // field.
        field.setLogical(null);
        field.setPersist(null);

        relation.setExpandable(field.getExpandable());
        relation.setQueryable(field.getQueryable());
        // Expandable relations become joinable, but an explicit joinable on the field overrides
        // that either way.
        if(relation.isExpandable()) {
            relation.setJoinable(true);
        }
        if(null != field.getJoinable()) {
            relation.setJoinable(field.getJoinable());
        }

        relation.addJoinField(new MetaRelation.JoinField(field.getName(), targetField.getName()))   ;
        entity.addRelation(relation);
    }

    /**
     * Adds each collected composite-id relation. A name already used on the entity is rejected,
     * and there must be exactly one join field per target identity field.
     */
    private void processReferenceToCompositeId(MetaApi api, MetaEntity entity, Map<String, MetaRelation> relations) {
        relations.forEach((name, relation) -> {
            if(entity.getRelation(name) != null) {
                throw new IllegalStateException("Found duplicate relation '" + name + "' -> '");
            }

            MetaEntity targetEntity = api.getEntity(relation.getTargetEntity());
            Map<String, MetaField> targetId = targetEntity.getIdentity();

            if(relation.getJoinFields().size() != targetId.size()) {
                throw new IllegalStateException("Incorrect size of join fields " + JSON.stringify(relation.getJoinFields()) + " , expected " + targetId.size() + " but " + relation.getJoinFields().size() + ", check relation '" + name + "'");
            }

            entity.addRelation(relation);
        });
    }

    /**
     * Completes one relation with all entities loaded. The target and any join entity must exist.
     * Many-to-one marks its local join fields as foreign and derives required from optional when
     * unset. One-to-many finds its inverse by explicit name, by inverse fields, or by the single
     * many-to-one relation on the target that points back; the last two link both sides.
     */
    private void processRelation(MetaApi api, MetaEntity entity, MetaRelation relation ) {
        //target entity
        MetaEntity target = api.getEntity(relation.getTargetEntity());
        if(null == target) {
            throw new IllegalStateException("The target entity '" + relation.getTargetEntity() + "' not found at relation '" + relation.getName() + "'");
        }

        //join entity
        MetaEntity join = null;
        if(!Strings.isEmpty(relation.getJoinEntity())) {
            join = api.getEntity(relation.getJoinEntity());
            if(null == join) {
                throw new IllegalStateException("The join entity '" + relation.getJoinEntity() + "' not found at relation '" + relation.getName() + "'");
            }
        }

        if(relation.isManyToOne()) {
            for(MetaRelation.JoinField jf : relation.getJoinFields()) {
                MetaField field = entity.getField(jf.local);
                if(null != field) {
                    field.setForeign(true);
                    if(null == field.getRequired() && null != relation.getOptional()) {
                        field.setRequired(!relation.getOptional());
                    }
                }
            }
            return;
        }

        if(relation.isOneToMany()) {
            String inverseRelationName = relation.getInverseRelationName();

            //Matching inverse relation by name
            if(!Strings.isEmpty(inverseRelationName)) {
                // An explicit inverse name is only checked for existence; the target relation is
                // not pointed back here.
                if(null == target.getRelation(inverseRelationName)){
                    throw new IllegalStateException("The inverseRelationName '" + inverseRelationName + "' not found in target entity '" + target.getName() + "'");
                }
            }else if(null != relation.getInverseFields() && relation.getInverseFields().length > 0) {
                //Matching inverse relation by inverse fields
                MetaRelation inverse = target.findRelationByLocalFields(relation.getInverseFields());
                if(null == inverse) {
                    throw new IllegalStateException("No inverse relation with local fields[" + Strings.join(relation.getInverseFields(), ',') + "] at target entity '" + target.getName() + "'");
                }

                relation.setInverseRelationName(inverse.getName());
                inverse.setInverseRelationName(relation.getName());
            }else{
                //Matching inverse relation by unique inverse many-to-one relation
                List<MetaRelation> relations = target.getTargetRelations(entity.getName(), MetaRelation.Type.MANY_TO_ONE);

                if(relations.isEmpty()) {
                    throw new IllegalStateException("No inverse many-to-one relation at target entity '" + target.getName() + "' reference to '" + entity.getName() + "'");
                }

                if(relations.size() > 1) {
                    throw new IllegalStateException("Can't determinate the unique inverse many-to-one relation at target entity '" + target.getName() + "', there are " + relations.size() + " candidate relations");
                }

                MetaRelation inverse = relations.get(0);

                relation.setInverseRelationName(inverse.getName());
                inverse.setInverseRelationName(relation.getName());
            }
        }

        // Expandable relations other than many-to-one become queryable unless queryable was set.
        if(null == relation.getQueryable() && !relation.isManyToOne() && relation.isExpandable()) {
            relation.setQueryable(true);
        }

        if(!relation.isTitleDeclared()) {
            // Relations with no declared title take their target entity's title.
            relation.setTitle(api.getEntity(relation.getTargetEntity()).getTitle());
        }
    }

    /**
     * Returns the entity name of the resource.
     */
    public String getEntityName(Resource resource) {
        // Same derivation as the fallback name in read: the extracted resource name passed through
        // the naming strategy.
        return entityName(extractName(resource));
    }

    private String entityName(String name) {
        return namingStrategy.entityName(name);
    }

    /**
     * True as soon as any field is marked identity.
     */
    private boolean hasId(MetaEntity entity) {
        for(MetaField f : entity.getFields().values()) {
            if(f.isIdentity()){
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts a space before an upper-case letter that follows a lower-case letter or digit and
     * comes before a lower-case letter, then upper-cases the first letter. Example: user2Name
     * becomes User2 Name, while userID stays UserID because D is not followed by a lower-case
     * letter.
     */
    private String nameToTitle(String name) {
        // e.g. userRole -> User Role
        StringBuilder buf = new StringBuilder(name);
        for (int i = 1; i < buf.length() - 1; i++) {
            char p = buf.charAt(i - 1);
            if ((Character.isLowerCase(p) || Character.isDigit(p)) && Character.isUpperCase(buf.charAt(i))
                    && Character.isLowerCase(buf.charAt(i + 1))) {
                // i++ moves onto the shifted upper-case letter and the loop step then goes past
                // it; the loop bound follows the growing buffer.
                buf.insert(i++, ' ');
            }
        }
        return Strings.upperFirst(buf.toString());
    }

}
