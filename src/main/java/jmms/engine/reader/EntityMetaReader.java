/*
 * Reads entity definitions from the 'entities' directory of a meta source into a MetaApi, then
 * finishes them in two later passes. readMeta first merges global field files, then reads each
 * remaining entity file, then applies '_ex' extension files, multi-tenant and global fields, and
 * finally drops disabled entities. Plugins may claim a file before any of these rules apply.
 * postProcess fills per-entity defaults, narrow/wide inheritance, referenceTo relations, paths,
 * security and field order, guarded by a context attribute so each entity runs once per context.
 * completeProcess then resolves relations, redundant fields, dependencies, row security, events
 * and logical deletes, most of which look up other entities by name.
 */
package jmms.engine.reader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jmms.core.MetaResource;
import jmms.core.MetaSource;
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
import jmms.core.model.MetaMultiTenant;
import jmms.core.model.MetaObjNamed;
import jmms.core.model.MetaOptionSet;
import jmms.core.model.MetaQueryFilterSet;
import jmms.core.model.MetaRelation;
import jmms.core.model.MetaRowSecurity;
import jmms.core.model.MetaRowSecurityRule;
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
import jmms.engine.MetaReader;
import jmms.engine.Plugins;
import jmms.engine.SimpleContext;
import jmms.engine.SourceException;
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
 * Relies on field injection: the injected collaborators below are used without null checks, except
 * strategy, for which the entity path has a fallback.
 */
public class EntityMetaReader extends AbstractReader implements MetaReader {

    private static final Log log = LogFactory.get(EntityMetaReader.class);

    /**
     * Base file name, without extension, of global field definitions; matching files in the
     * entities directory are decoded as a map of field name to GlobalField and are skipped by the
     * per-entity loop.
     */
    private static final String GLOBAL_FIELD_FILENAME = "$fields";

    /**
     * Used only to check that each extra operation named in an entity's 'generates' string exists
     * as a CrudOperation bean.
     */
    @Inject
    private BeanFactory        factory;
    /**
     * Validates entities in completeProcess, but only those without a class name.
     */
    @Inject
    private BeanValidator      validator;
    /**
     * Derives entity names from file names, table names from entity names, column names from field
     * names, and default field and relation names from map keys.
     */
    @Inject
    private NamingStrategy     namingStrategy;
    /**
     * Turns an entity's query filters into a processed filter set during security handling.
     */
    @Inject
    private SqlMetaReader      sqlMetaReader;
    /**
     * May be absent; when null, an empty entity path falls back to the lower-underscore form of
     * the entity name.
     */
    @Inject
    private Strategy           strategy;
    /**
     * Builds field mappings from an entity's class when a class name is set, so fields missing
     * from the definition can be added.
     */
    @Inject
    private MappingStrategy    mappingStrategy;
    /**
     * Each processor gets postProcess before the remote, generates and security steps and
     * completeProcess after fields are sorted, once per doPostProcessEntity call, so twice for a
     * narrow entity.
     */
    @Inject
    private EntityDefProcessor[] processors;
    @Inject
    private EntityGenReader    entityGenReader;

    @Override
    public boolean isBase() {
        return true;
    }

    /**
     * Steps run in a fixed order: global fields are merged first, then entity files, then
     * extensions (which need their base entity), then multi-tenant and global fields over the
     * merged set, plugin post-reading, and last the removal of disabled entities.
     */
    @Override
    public void readMeta(MetaSource source, Context context, MetaApi api) {
        // Plugins come only from a SimpleContext; with any other context, no plugin can claim a
        // file and no postReadEntities hook runs.
        Plugins plugins = context instanceof SimpleContext ? ((SimpleContext) context).plugins() : null;

        // The current api is held for FieldDefParser during reading and cleared at the end, also
        // when reading fails.
        FieldDefParser.setCurrentApi(api);
        try {
            //read global fields
            for (MetaResource mr : source.getDirFilesByPattern("entities", GLOBAL_FIELD_FILENAME + ".*")) {
                Utils.read(mr, r -> {
                    Map<String, MetaApi.GlobalField> fields = decodeMap(r, MetaApi.GlobalField.class);
                    // A null or empty map contributes nothing, so an empty '$fields' file is
                    // harmless.
                    if(null != fields && !fields.isEmpty()) {
                        fields.forEach((n,f) -> {
                            MetaApi.GlobalField gf = api.getGlobalFields().get(n);
                            // A global field already known to the api is extended by this file's
                            // definition instead of being replaced, so several '$fields' files can
                            // add to the same field.
                            if(null != gf) {
                                gf.applyExtension(f);
                            }else{
                                // processField gets a null entity here, so processDomain skips the
                                // 'Entity.field' domain lookup; only an explicit domain or an
                                // auto-mapping domain named like the field can apply.
                                processField(api, null, n, f);
                                api.getGlobalFields().put(n, f);
                            }
                        });
                    }
                });
            }

            //read all entity
            List<MetaResource> entityExs = new ArrayList<>();
            for (MetaResource metaResource : source.getDirFiles("entities")) {

                // The MetaResource wrapper is what Utils reads through, while the real resource
                // supplies the file name and the content that read decodes.
                Resource resource = metaResource.getReal();

                //read custom entity
                if(null != plugins &&
                        (plugins.readEntity(context, api, metaResource) || plugins.readEntity(context, api, resource)) ){
                    // A plugin that claims the file, through either the wrapper or the real
                    // resource, takes it over entirely; none of the skip or extension rules below
                    // are checked for it.
                    continue;
                }

                //skip global fields
                if(Utils.isNameMatchedJsonOrYaml(resource, name -> name.equals(GLOBAL_FIELD_FILENAME))){
                    // '$fields' files were already merged as global fields above, so reading them
                    // again as an entity is avoided here.
                    continue;
                }

                //skip local source resource
                if(Utils.isNameMatchedJsonOrYaml(resource, name -> name.indexOf('@') > 0)) {
                    // indexOf('@') > 0 skips names such as 'order@dev' but not a name starting
                    // with '@', which falls through to the remaining checks.
                    continue;
                }

                //read ex entity
                if(Utils.isNameMatchedJsonOrYaml(resource, name -> Strings.endsWithIgnoreCase(name, "_ex"))) {
                    // The '_ex' test ignores case, so 'Order_EX' is deferred as well; the suffix
                    // is stripped from the entity name only when the extension is applied.
                    entityExs.add(metaResource);
                    continue;
                }

                //skip
                if(resource.getFilename().startsWith("_")){
                    // This check runs on the full file name and after the '_ex' test, so a file
                    // like '_draft.json' is skipped while an underscore-prefixed '_ex' file has
                    // already been deferred as an extension.
                    continue;
                }

                //read entity
                log.debug("Read entity resource : {}", resource.getDescription());

                // read returns null when the file decodes to nothing, and such a file is then
                // ignored without a warning.
                MetaEntity entity = Utils.readAndGet(metaResource, r -> read(api, resource));
                if(null != entity) {
                    MetaEntity existence = api.getEntity(entity.getName());
                    if(null == existence) {
                        api.addEntity(entity);
                    }else{
                        // A second entity with the same name is merged only in update-extend mode
                        // or when the existing one came from database generation or META-INF;
                        // otherwise the first one read is kept and the later file only produces a
                        // warning.
                        if(context.isUpdateExtend() || existence.isGenFromDatabase() || existence.isReadFromMetaInf()){
                            existence.applyExtension(entity);
                        }else {
                            log.warn("Entity {} already exists, skip file '{}'", entity.getName(), resource.getDescription());
                        }
                    }
                }

            }
            // Counted after merging, so two files merged into one entity count once.
            log.info("Read {} entities", api.getEntities().size());

            //apply ex entities
            if(!entityExs.isEmpty()){
                for (MetaResource metaResource : entityExs) {
                    Resource resource = metaResource.getReal();
                    log.debug("Read entity extension from : {}", resource.getDescription());
                    // Extensions go through the same read path as ordinary entities, so defaults
                    // such as table name, column names and relation names are filled on the
                    // extension before it is merged.
                    MetaEntity exEntity = Utils.readAndGet(metaResource, r -> read(api, resource));
                    if(null != exEntity) {
                        // Removing the '_ex' suffix, ignoring case, maps the extension onto its
                        // base entity name; a name without the suffix is left as it is.
                        exEntity.setName(Strings.removeEndIgnoreCase(exEntity.getName(), "_ex"));
                        MetaEntity existence = api.getEntity(exEntity.getName());
                        // Unlike a duplicate ordinary entity, an extension with no base entity
                        // stops reading, and the error carries the extension's source.
                        if(existence == null) {
                            throw new SourceException("Can't extend entity '" + exEntity.getName() + "', not found", Utils.source(exEntity));
                        }
                        existence.applyExtension(exEntity);
                    }
                }
            }

            //apply multi-tenant
            if(null != api.getMultiTenant() && api.getMultiTenant().isEnabled()) {
                // Multi-tenant runs before global fields, so a global field sharing the tenant
                // field's name extends the tenant field that was just added or updated.
                api.getEntities().values().forEach(entity -> applyMultiTenant(context, api, entity));
            }

            //apply global fields
            if(!api.getGlobalFields().isEmpty()){
                log.info("Found {} global fields", api.getGlobalFields().size());
                // Applied to every entity, including those about to be removed as disabled.
                api.getEntities().values().forEach(entity -> applyGlobalFields(context, api, entity));
            }

            if(null != plugins) {
                // Plugins see the merged entities, with extensions, tenant and global fields
                // applied, before disabled entities are removed.
                plugins.postReadEntities(context, api);
            }

            //remove unused entities
            for(MetaEntity entity : new ArrayList<>(api.getEntities().values())) {
                if(isDisabled(api, entity)) {
                    log.info("Entity '{}' not enabled, remove it", entity.getName());
                    api.getEntities().remove(entity.getName());
                }
            }
        } finally {
            FieldDefParser.removeCurrentApi();
        }
    }

    /**
     * Precedence is explicit enable, explicit disable, wildcard enable, wildcard disable, then the
     * entity's own flag; e.g. an entity matched by a disabling wildcard but listed explicitly as
     * enabled is kept. Without an $entities section only the entity's flag decides.
     */
    protected boolean isDisabled(MetaApi api, MetaEntity entity) {
        if(null != api.get$entities()) {
            MetaApi.$Entities $entities = api.get$entities();
            if($entities.isEnabledExplicitly(entity.getName())) {
                return false;
            }
            if($entities.isDisabledExplicitly(entity.getName())) {
                return true;
            }

            if($entities.isEnabledByWildcard(entity.getName())) {
                return false;
            }
            if($entities.isDisabledByWildcard(entity.getName())) {
                return true;
            }
        }
        return !entity.isEnabled();
    }

    /**
     * Each entity runs inside Utils.exec with that entity. Because a narrow entity processes its
     * wide entity first, the wide one may already be done when the loop reaches it, and the guard
     * in the three-argument postProcess then returns at once.
     */
    @Override
    public void postProcess(Context context, MetaApi api) {
        api.getEntities().values().forEach(e -> {
            Utils.exec(e, () -> {
                //复合模式处理
                postProcess(context, api, e);
            });
        });
    }

    /**
     * Unlike postProcess, this has no once-only guard; each call repeats every completion step for
     * every entity.
     */
    @Override
    public void completeProcess(Context context, MetaApi api) {
        //关联
        api.getEntities().values().forEach(e -> {
            Utils.exec(e, () -> {
                completeProcess(api, e);
            });

        });
    }

    /**
     * Flags entities read from META-INF resources and attaches the resource to the result through
     * withSource.
     */
    protected MetaEntity read(MetaApi api, Resource resource) {
        return withSource(read(api, resource, Config.isMetaInf(resource)), resource);
    }

    /**
     * Reads from in-memory content: the filename is passed to decoding and supplies the default
     * entity name, the entity is never flagged as META-INF and no source resource is attached.
     * Returns null for a null or empty map.
     */
    protected MetaEntity read(MetaApi api, String filename, String content) {
        Map<String, Object> map = Utils.decodeMap(filename, content);
        if(null != map && !map.isEmpty()) {
            MetaEntity entity = processMapAndConvert(filename, map, MetaEntity.class);
            return read(api, filename, entity, false);
        }
        return null;
    }

    /**
     * Returns null when the resource decodes to no entity; callers treat that as nothing to add.
     */
    protected MetaEntity read(MetaApi api, Resource resource, boolean metaInf) {
        MetaEntity entity = decodeMapAndConvert(resource, MetaEntity.class);
        if(null == entity){
            return null;
        }

        return read(api, resource.getFilename(), entity, metaInf);
    }

    /**
     * Normalizes one decoded entity: class-backed fields, name, table, field defaults, relation
     * checks and names for filters, queries, row security rules and logical deletes. An unknown
     * class, a relation without a target, or an incomplete many-to-many relation throws
     * IllegalStateException.
     */
    protected MetaEntity read(MetaApi api, String filename, MetaEntity entity, boolean metaInf) {
        if(metaInf){
            entity.setReadFromMetaInf(metaInf);
        }

        // Computed up front but used only if neither the definition nor an @ApiModel annotation
        // supplies a name.
        String entityName = entityName(extractName(filename));

        //apply entity class.
        if(!Strings.isEmpty(entity.getClassName())){
            // A class name that cannot be loaded stops reading instead of being ignored.
            Class<?> c = Classes.tryForName(entity.getClassName());
            if(null == c) {
                throw new IllegalStateException("Entity class name '" + entity.getClassName() + "' not found");
            }

            ApiModel a = c.getAnnotation(ApiModel.class);
            // The annotation fills only what the definition leaves empty: 'name' is preferred over
            // 'value' for the entity name, and desc is copied whenever the description is empty,
            // even if desc itself is empty.
            if(null != a) {
                if(Strings.isEmpty(entity.getName())){
                    if(!Strings.isEmpty(a.name())){
                        entity.setName(a.name());
                    }else if(!Strings.isEmpty(a.value())) {
                        entity.setName(a.value());
                    }
                }

                if(Strings.isEmpty(entity.getDescription())){
                    entity.setDescription(a.desc());
                }
            }

            //mapping class fields
            EntityMappingBuilder emb = mappingStrategy.createEntityMappingByClass(c, api.getDataSourceName());
            for(FieldMappingBuilder fm : emb.getFieldMappings()){
                if(null == entity.getField(fm.getFieldName())) {
                    MetaField field = new MetaField();
                    field.setName(fm.getFieldName());
                    field.setType(fm.getColumn().getTypeName());
                    field.setLength(fm.getColumn().getLength());
                    field.setPrecision(fm.getColumn().getPrecision());
                    field.setScale(fm.getColumn().getScale());
                    field.setColumnNull(fm.getColumn().getNullable());
                    entity.addField(field);
                }
            }
        }

        //init
        if(Strings.isEmpty(entity.getName())) {
            entity.setName(entityName);
        }

        // An explicit table is flagged as declared, which narrow entities later check: a declared
        // table must match the wide entity's table.
        if(Strings.isEmpty(entity.getTable())) {
            entity.setTable(namingStrategy.entityToTableName(entity.getName()));
        }else{
            entity.setTableNameDeclared(true);
        }


        // A key whose value is null, meaning a field named without a body, gets an empty MetaField
        // so every key is normalized by processField.
        for(String k : entity.getFields().keySet()){
            MetaField f = entity.getField(k);
            if(null == f){
                f = new MetaField();
                entity.getFields().put(k, f);
            }

            // Entity fields go through the same processField as global fields, but with the
            // entity, so an 'Entity.field' domain can apply.
            processField(api, entity, k, f);
        }

        entity.getRelations().forEach((k,r) -> {
            if(Strings.isEmpty(r.getName())) {
                // An unnamed relation takes its map key, converted by the naming strategy.
                r.setName(namingStrategy.fieldName(k));
            }

            if(Strings.isEmpty(r.getTargetEntity())) {
                throw new IllegalStateException("Target entity must be specified at relation '" + r.getName() + "'");
            }

            // Many-to-many needs a join entity unless embedded, and an embedded one needs the name
            // of the field that holds it.
            if(r.isManyToMany()) {
                if(!r.isEmbedded() && Strings.isEmpty(r.getJoinEntity())){
                    throw new IllegalStateException("Join entity must be specified at relation '" + r.getName() + "'");
                }

                if(r.isEmbedded() && Strings.isEmpty(r.getEmbeddedFileName())){
                    throw new IllegalStateException("Embedded field name must be specified at relation '" + r.getName() + "'");
                }
            }

            // For any relation kind, a named embedded field must exist on this entity.
            if(!Strings.isEmpty(r.getEmbeddedFileName()) && null == entity.getField(r.getEmbeddedFileName())){
                throw new IllegalStateException("Embedded field '" + r.getEmbeddedFileName() + "' not exists at entity '" + entity.getName() + "'");
            }
        });

        // Filters, queries and query parameters take their map key as name when none is given.
        entity.getFilters().forEach((k,f) -> {
            if(Strings.isEmpty(f.getName())) {
                f.setName(k);
            }
        });

        entity.getQueries().forEach((k,q) -> {
            if(Strings.isEmpty(q.getName())) {
                q.setName(k);
            }

            q.getParams().forEach((k1, p) -> {
                if(Strings.isEmpty(p.getName())) {
                    p.setName(k1);
                }
            });
        });

        // Same null-value handling as fields; an unset enabled flag becomes true unless
        // MetaObjNamed.isNone treats the rule as a 'none' marker.
        for(String k : entity.getRowSecurityRules().keySet()){
            MetaRowSecurityRule rs = entity.getRowSecurityRule(k);
            if(null == rs) {
                rs = new MetaRowSecurityRule();
                entity.getRowSecurityRules().put(k, rs);
            }

            if(Strings.isEmpty(rs.getName())) {
                rs.setName(k);
            }

            if(null == rs.getEnabled()){
                rs.setEnabled(!MetaObjNamed.isNone(rs));
            }
        }

        // Logical deletes follow the same rules as row security rules: null values are replaced,
        // names default to the key and enabled defaults from isNone.
        for(String k : entity.getLogicalDeletes().keySet()){
            MetaLogicalDelete ld = entity.getLogicalDeletes().get(k);
            if(null == ld) {
                ld = new MetaLogicalDelete();
                entity.getLogicalDeletes().put(k, ld);
            }

            if(Strings.isEmpty(ld.getName())) {
                ld.setName(k);
            }

            if(null == ld.getEnabled()){
                ld.setEnabled(!MetaObjNamed.isNone(ld));
            }
        }

        return entity;
    }

    /**
     * The domain is applied before the column, identity and persistence rules, so values copied
     * from a domain take part in them, and type parsing runs last on the final settings.
     */
    protected void processField(MetaApi api, MetaEntity entity, String k, MetaField f){
        if(Strings.isEmpty(f.getName())) {
            f.setName(namingStrategy.fieldName(k));
        }

        processDomain(api, entity, f);

        if(!Strings.isEmpty(f.getTitle())) {
            f.setTitleDeclared(true);
        }
        // An explicit column is flagged as declared, which narrow entities use to reject a changed
        // column.
        if(Strings.isEmpty(f.getColumn())) {
            f.setColumn(namingStrategy.fieldToColumnName(f.getName()));
        }else{
            f.setColumnNameDeclared(true);
        }
        // A field named 'id' in any case is always an identity, and every identity is made
        // required.
        if("id".equalsIgnoreCase(f.getName())) {
            f.setIdentity(true);
        }

        if(f.isIdentity()) {
            f.setRequired(true);
        }

        // A logical field without referenceTo is not persisted; a logical referenceTo field keeps
        // its persist setting here, and its logical and persist flags are cleared when its
        // relation is built.
        if(Boolean.TRUE == f.getLogical() && Strings.isEmpty(f.getReferenceTo())) {
            f.setPersist(false);
        }

        // Non-persistent fields can be neither sorted nor filtered, and default to excluded from
        // insert and update unless those flags were set explicitly.
        if(!f.isPersistent()) {
            f.setSortable(false);
            f.setFilterable(false);

            if(null == f.getInsert()) {
                f.setInsert(false);
            }
            if(null == f.getUpdate()) {
                f.setUpdate(false);
            }
        }

        //parse data type
        FieldDefParser.parseType(f);
    }

    /**
     * The guard key joins the class text and the entity name, e.g. 'class
     * jmms.core.model.MetaEntity$postProcessed$Order'. A narrow entity first takes base values
     * from its wide entity, is processed, then inherits the remaining wide settings and is
     * processed again with retry set.
     */
    public void postProcess(Context context, MetaApi api, MetaEntity entity) {
        String postProcessedKey = MetaEntity.class + "$postProcessed$" + entity.getName();

        if(context.getAttribute(postProcessedKey) != null) {
            return;
        }
        // Set before any work, so re-entry for the same entity, for example through a wide-entity
        // lookup, returns at once.
        context.setAttribute(postProcessedKey, Boolean.TRUE);

        //窄模式继承
        if(entity.isNarrowEntity()) {
            postProcessNarrowBase(context, api, entity);
        }

        //处理
        doPostProcessEntity(context, api, entity, false);

        //窄模式继承
        if(entity.isNarrowEntity()) {
            postProcessNarrowFull(context, api, entity);
            doPostProcessEntity(context, api, entity, true);
        }

        // Runs once per entity after any retry pass.
        postProcessFinally(api, entity);
    }

    /**
     * For each global field that MetaUtils.isInclude accepts for this entity, a field of the same
     * name is extended, otherwise a new field takes every value, including its name, from the
     * global field.
     */
    protected void applyGlobalFields(Context context, MetaApi api, MetaEntity entity) {
        api.getGlobalFields().forEach((name, gf) -> {

            if(!MetaUtils.isInclude(entity.getName(), gf.getIncludedEntities(), gf.getExcludedEntities(), true)) {
                return;
            }

            MetaField field = entity.getField(name);
            if(null != field) {
                log.info("Apply exists global field {}.{}", entity.getName(), field.getName());
                field.applyExtension(gf);
            }else{
                field = new MetaField();
                field.applyExtension(gf);
                log.info("Add new global field {}.{}", entity.getName(), field.getName());
                entity.addField(field);
            }

        });
    }

    /**
     * If isInclude rejects the entity, it is skipped when either list is non-empty; with both
     * lists empty it is skipped only if it has no field named like the tenant field, and such a
     * field is then extended.
     */
    protected void applyMultiTenant(Context context, MetaApi api, MetaEntity entity) {
        MetaMultiTenant mt = api.getMultiTenant();
        MetaMultiTenant.TenantField tf = mt.getField();
        if(!MetaUtils.isInclude(entity.getName(), mt.getIncludedEntities(), mt.getExcludedEntities(), true)) {
            if(!mt.getIncludedEntities().isEmpty() || !mt.getExcludedEntities().isEmpty()){
                return;
            }
            if(null == entity.getField(tf.getName())) {
                return;
            }
        }

        MetaField field = entity.getField(tf.getName());
        if(null != field) {
            log.info("Apply exists multi-tenant field '{}' at entity '{}'", field.getName(), entity.getName());
            field.applyExtension(tf);
            // An existing field was already processed during reading, so only its type is parsed
            // again; a new field runs the full processField.
            FieldDefParser.parseType(field);
        }else{
            field = new MetaField();
            field.applyExtension(tf);
            processField(api, entity, tf.getName(), field);
            log.info("Add new multi-tenant field '{}' at '{}'", field.getName(), entity.getName());
            entity.addField(field);
        }
    }

    /**
     * processRemote needs the path set above, and processGenerates runs after it, so a 'generates'
     * value replaces the gens that the remote step switched off. Meanings and inputs are matched
     * before fields are sorted, and processors complete last.
     */
    protected void doPostProcessEntity(Context context, MetaApi api, MetaEntity entity, boolean retry) {

        //处理基本属性
        postProcessBase(api, entity, retry);

        //path
        if(Strings.isEmpty(entity.getPath())) {
            if(null != strategy) {
                // Only an empty path is filled; with a strategy present it decides the path
                // segment.
                entity.setPath("/" + strategy.entityPath(entity.getName()));
            }else{
                entity.setPath("/" + Strings.lowerUnderscore(entity.getName()));
            }
        }

        //cascadeDelete
        if(null == entity.getCascadeDelete()) {
            // An unset cascade-delete flag inherits the api-wide setting.
            entity.setCascadeDelete(api.getCascadeDelete());
        }

        //处理其他
        for(EntityDefProcessor processor : processors) {
            processor.postProcess(context, api, entity);
        }

        //remote
        processRemote(api, entity);

        //generates
        processGenerates(api, entity);

        //security
        processSecurity(api, entity);

        //元数定义关联与绑定
        postProcessMeanings(api, entity);
        //控件定义关联
        postProcessInputs(api, entity);

        sortFields(entity);

        //after post process
        for(EntityDefProcessor processor : processors) {
            processor.completeProcess(context, api, entity);
        }

    }

    /**
     * The wide entity is fully post-processed first, so its table and fields are final before the
     * narrow one copies from them. A narrow entity may use only the wide table, compared ignoring
     * case, and only fields the wide entity has.
     */
    protected void postProcessNarrowBase(Context context, MetaApi api, MetaEntity entity) {
        MetaEntity wideEntity = api.getEntity(entity.getWideEntity());
        if(null == wideEntity) {
            throw new IllegalStateException("The wide entity '" + entity.getWideEntity() + "' not found");
        }

        postProcess(context, api, wideEntity);

        if(entity.isTableNameDeclared() && !entity.getTable().equalsIgnoreCase(wideEntity.getTable())) {
            throw new IllegalStateException("Can't defined table '" + entity.getTable() + "' at narrow entity!");
        }

        // Taking the wide table and flagging it as declared makes later steps treat it as
        // explicit.
        entity.setTable(wideEntity.getTable());
        entity.setTableNameDeclared(true);

        //field
        for(MetaField field : entity.getFields().values()) {
            MetaField wideField = wideEntity.getField(field.getName());
            if(null == wideField) {
                throw new IllegalStateException("Can't defined new field '" + field.getName() + "' at narrow entity");
            }

            field.checkAndApplyBaseOfWide(wideField);
        }
    }

    /**
     * Runs after the first processing pass; postProcessNarrowBase has already thrown if the wide
     * entity is missing, so it is looked up again without a check.
     */
    protected void postProcessNarrowFull(Context context, MetaApi api, MetaEntity entity) {
        MetaEntity wideEntity = api.getEntity(entity.getWideEntity());

        //field
        for(MetaField field : entity.getFields().values()) {
            MetaField wideField = wideEntity.getField(field.getName());
            if(null == wideField) {
                throw new IllegalStateException("Can't defined new field '" + field.getName() + "' at narrow entity");
            }

            // Column and type must match the wide field, ignoring case, and length may only
            // shrink; e.g. wide length 50 allows 30 but rejects 60.
            if(field.isColumnNameDeclared() && !wideField.getColumn().equalsIgnoreCase(field.getColumn())) {
                throw new IllegalStateException("Can't change column to '" + field.getColumn() + "' at narrow field '" + field.getName() + "'");
            }

            if(!Strings.isEmpty(field.getType()) && !field.getType().equalsIgnoreCase(wideField.getType())) {
                throw new IllegalStateException("Can't change type to '" + field.getType() + "' at narrow field '" + field.getName() + "'");
            }

            if(null != field.getLength() && null != wideField.getLength() && field.getLength() > wideField.getLength()){
                throw new IllegalStateException("Can't change length to '" + field.getLength() + "' at narrow field '" + field.getName() + "'");
            }

            // Override fields keep their own settings; the others drop column, nullability and
            // default and take the wide field's values through applyWide, with 'order' passed as
            // given.
            if(field.isOverride()){
                continue;
            }

            field.setColumn(null);
            field.setColumnNull(null);
            field.setColumnDefault(null);

            MetaUtils.applyWide(field, wideField, "order");
        }

        //relation
        for(MetaRelation relation : entity.getRelations().values()) {
            MetaRelation wideRelation = wideEntity.getRelation(relation.getName());
            // A relation absent from the wide entity is allowed if it is logical or is neither
            // many-to-one nor many-to-many; existing relations take wide values unless marked
            // override.
            if(null == wideRelation && !relation.isLogical() && (relation.isManyToOne() || relation.isManyToMany())){
                throw new IllegalStateException("Can't defined new relation '" + relation.getName() + "' with many-to-one or many-to-many type at narrow entity");
            }
            if(null != wideRelation && !relation.isOverride()) {
                MetaUtils.applyWide(relation, wideRelation);
            }
        }

    }

    /**
     * Sets a resolved type only where none exists yet and a dataType is present.
     */
    protected void postProcessFinally(MetaApi api, MetaEntity entity) {
        entity.getFields().values().forEach(field -> {
            if(null == field.getResolvedType() && !Strings.isEmpty(field.getDataType())) {
                field.setResolvedType(Types.resolveType(api, field.getDataType()));
            }
        });
    }

    /**
     * The first pass numbers fields without order, before or after as 1, 2, 3 in map order,
     * continuing after an explicit order at that order + 1; e.g. fields a, b(order 10), c give
     * a=1, c=11. Fields with before or after are left for the second pass, then the map is sorted
     * by order.
     */
    protected void sortFields(MetaEntity entity) {
        float order = 1;
        for(MetaField field : entity.getFields().values()) {
            if(null == field.getOrder()) {
                if(Strings.isEmpty(field.getBefore()) && Strings.isEmpty(field.getAfter())) {
                    //手工指定order的不做任何处理.
                    field.setOrder(order);
                    order++;
                }
                continue;
            }
            //新的order
            order = field.getOrder() + 1;
        }

        for(MetaField field : entity.getFields().values()) {
            calcOrderByBeforeOrAfter(new HashSet<>(), entity, field);
        }

        MetaUtils.sort(entity.getFields(), Comparators.ORDERED_COMPARATOR);
    }

    /**
     * Orders the target first, recursively, then places the field 0.1 before or after it; e.g.
     * target order 3 gives 2.9 for before and 3.1 for after. 'before' wins when both are set.
     */
    protected void calcOrderByBeforeOrAfter(Set<String> doing, MetaEntity entity, MetaField field) {
        if(null != field.getOrder()) {
            return;
        }

        String name = field.getName().toLowerCase();

        // The set holds lower-case names on the current chain, so a before b plus b before a is
        // reported as a cycle instead of recursing forever.
        if(doing.contains(name)) {
            throw new IllegalStateException("Cyclic before or after between fields [" + Strings.join(doing,',') + "'");
        }
        doing.add(name);

        if(!Strings.isEmpty(field.getBefore())){
            MetaField target = entity.getField(field.getBefore());
            if(null == target) {
                throw new IllegalStateException("The before field '" + field.getBefore() + "' defined at '" + field.getName() + "' not exists");
            }

            calcOrderByBeforeOrAfter(doing, entity, target);
            field.setOrder(target.getOrder() - 0.1F);
        }else if(!Strings.isEmpty(field.getAfter())) {
            MetaField target = entity.getField(field.getAfter());
            if(null == target) {
                throw new IllegalStateException("The after field '" + field.getAfter() + "' defined at '" + field.getName() + "' not exists");
            }

            calcOrderByBeforeOrAfter(doing, entity, target);
            field.setOrder(target.getOrder() + 0.1F);
        }

        doing.remove(name);
    }

    /**
     * Runs the base step as a first, non-retry pass.
     */
    public void postProcessBase(MetaApi api, MetaEntity entity) {
        postProcessBase(api, entity, false);
    }

    /**
     * retry marks a narrow entity's second pass; steps that must happen once, registering the data
     * source, building referenceTo relations and adding composite-id relations, are skipped on
     * retry, while field processing runs again.
     */
    protected void postProcessBase(MetaApi api, MetaEntity entity, boolean retry) {
        if(!retry && !Strings.isEmpty(entity.getDataSource())) {
            if(!api.getExtraDataSources().containsKey(entity.getDataSource())) {
                // The data source name is registered with a null value, and only when not yet
                // present.
                api.getExtraDataSources().put(entity.getDataSource(), null);
            }
        }

        // UI scopes replace the entity's scopes, and UI fields are applied as field extensions
        // before the $fields lists below are checked.
        if(null != entity.getUi()) {
            MetaEntityUI ui = entity.getUi();
            if(null != ui.getScopes()) {
                entity.setScopes(ui.getScopes());
            }
            if(null != ui.getFields()) {
                entity.applyExtensionFields(entity.getUi().getFields());
            }
        }

        //处理字段过滤
        if(null != entity.get$fields()) {
            MetaEntity.$Fields $fields = entity.get$fields();
            //disable
            if(null != $fields.getDisable()) {
                // Names in 'disable' are removed even if absent, with no error; the internal,
                // filterable and sortable lists must name existing fields and only ever set their
                // flag to true.
                $fields.getDisable().forEach(entity.getFields()::remove);
            }
            //internal
            if(null != $fields.getInternal()) {
                // Every listed name is checked before any flag is set, so one unknown name fails
                // the whole list.
                Set<String> names = $fields.getInternal();
                names.forEach(name -> {
                    if(null == entity.getField(name)) {
                        throw new IllegalStateException("The field '" + name + "' not exists, check '$fields.internal'");
                    }
                });
                entity.getFields().values().forEach(f -> {
                    if(names.contains(f.getName())){
                        f.setInternal(true);
                    }
                });
            }

            //filterable
            if(null != $fields.getFilterable()) {
                Set<String> names = $fields.getFilterable();
                names.forEach(name -> {
                    if(null == entity.getField(name)) {
                        throw new IllegalStateException("The field '" + name + "' not exists, check '$fields.filterable'");
                    }
                });
                entity.getFields().values().forEach(f -> {
                    if(names.contains(f.getName())){
                        f.setFilterable(true);
                    }
                });
            }

            //sortable
            if(null != $fields.getSortable()) {
                Set<String> names = $fields.getSortable();
                names.forEach(name -> {
                    if(null == entity.getField(name)) {
                        throw new IllegalStateException("The field '" + name + "' not exists, check '$fields.sortable'");
                    }
                });
                entity.getFields().values().forEach(f -> {
                    if(names.contains(f.getName())){
                        f.setSortable(true);
                    }
                });
            }
        }

        //keys
        entity.getKeys().forEach((name, fieldNames) -> {
            // Every field named in each key must exist; the key's name is reported on failure.
            for(String fieldName : fieldNames) {
                if(null == entity.getField(fieldName)) {
                    throw new IllegalStateException("Field '" + fieldName + "' not found, check key '" + name + "'");
                }
            }
        });

        //复用field（referenceTo属性）处理
        Map<String, MetaRelation> manyToOneRelations = new WrappedCaseInsensitiveMap();
        entity.getFields().values().forEach(field -> {
            // postProcessField runs for every field on both passes, before referenceTo relations
            // are built from it.
            postProcessField(api, entity, field);

            //代理主键
            if(!retry && !Strings.isEmpty(field.getReferenceTo())){
                postProcessReferenceTo(api, entity, field, manyToOneRelations);
            }
        });

        //处理直接声明的元字段的ref
        if(!retry && !manyToOneRelations.isEmpty()) {
            // Composite relations are added only after all fields have been visited, once every
            // join field is collected.
            processReferenceToCompositeId(api, entity, manyToOneRelations);
        }


        if(null != entity.getUi() && null != entity.getUi().getRelations()){
            // UI relation extensions are applied after referenceTo relations exist, so they can
            // extend generated relations too.
            entity.applyExtensionRelations(entity.getUi().getRelations());
        }

        entity.getRelations().values().forEach(r -> {
            postProcessRelation(api, entity, r);
        });

        //处理冗余字段(预处理)
        entity.getFields().values().forEach(field -> {
            if(field.isRedundant()){
                postProcessRedundantField(api, entity, field);
            }
        });
    }

    /**
     * A unique meaning already held by some field is skipped; otherwise setMeaning is applied to
     * whatever field meaning.match returns.
     */
    protected void postProcessMeanings(MetaApi api, MetaEntity entity) {
        api.getMeanings().values().forEach(meaning -> {
            String name = meaning.getName();
            //如果已经关联了唯一字段，则忽略
            if(meaning.isUnique() &&
                    entity.getFields().values().stream().anyMatch(f -> Strings.equals(name, f.getMeaning()))) {
                return;
            }

            MetaField field = meaning.match(entity.getFields().values());
            if(null != field) {
                field.setMeaning(meaning.getName());
            }
        });
    }

    /**
     * Inputs are tried in SORT_COMPARATOR order and the first match wins; inputs that compare
     * equal collapse into one in the TreeSet. A field with an explicit input only gets that
     * input's defaults, and an unknown input name is left without error.
     */
    protected void postProcessInputs(MetaApi api, MetaEntity entity) {
        //排序控件定义
        Set<MetaInput> inputs = new TreeSet<>(MetaInput.SORT_COMPARATOR);
        inputs.addAll(api.getInputs().values());

        for(MetaField field : entity.getFields().values()){
            String inputType = field.getInput();
            if(!Strings.isEmpty(field.getInput())){
                MetaInput input = api.getInput(inputType);
                if(null != input) {
                    //校验并设置控件参数默认值
                    input.checkAndSetDefault(field);
                }
                continue;
            }

            for(MetaInput input : inputs) {
                if(input.match(entity, field)) {
                    //校验并设置控件参数默认值
                    input.checkAndSetDefault(field);

                    field.setInput(input.getType());
                    field.setInputParams(input.getParams());
                    break;
                }
            }
        }
    }

    /**
     * A remote entity needs a service name that resolves to a known service. Its service path
     * defaults to the entity path, the service URL is stored without a trailing slash, and all
     * generated operations are switched off.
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
     * A 'generates' string replaces the gens object, and every extra operation name must match a
     * CrudOperation bean. With nothing declared, the api-wide gens are copied in through tryCopy.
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

        // Without an identity field and without a class name, find, update and delete are turned
        // off, matching the logged warning about a missing primary key.
        if(!hasId(entity) && Strings.isEmpty(entity.getClassName())) {
            log.warn("Entity '{}' has no primary key, can't create 'Find, Update, Delete' operations", entity.getName());
            entity.getGens().setUpdate(false);
            entity.getGens().setFind(false);
            entity.getGens().setDelete(false);
        }
    }

    /**
     * Security comes from the entity, else from $entities, else from the api; an inherited object
     * is the api's own, so the user, client and scope changes below are made on that object.
     */
    protected void processSecurity(MetaApi api, MetaEntity entity) {
        MetaSecurity security = entity.getSecurity();
        if(null == security && null != api.get$entities() && null != api.get$entities().getSecurity()) {
            security = api.get$entities().getSecurity();
        }
        if(null == security && null != api.getSecurity()) {
            security = api.getSecurity();
        }

        // Walks the parent chain until a parent declares user or client settings and copies them
        // into this security; e.g. A→B→C where only C declares them gives A C's user and client.
        // Each parent must exist, differ from its child and have security.
        if(null != security && Strings.isNotBlank(security.getParent())) {
            Set<String> parents = new HashSet<>();

            MetaEntity childEntity = entity;
            MetaSecurity childSecurity = security;

            while (true) {
                MetaEntity parentEntity = api.getEntity(childSecurity.getParent());
                if(null == parentEntity) {
                    throw new IllegalStateException("Parent entity '" + childSecurity.getParent() +
                            "' not found, check security config at child entity '" + childEntity.getName() + "'");
                }

                if(parentEntity.getName().equals(childEntity.getName())) {
                    throw new IllegalStateException("Parent entity '" + childSecurity.getParent() +
                            "' cannot be itself , check security config at child entity '" + childEntity.getName() + "'");
                }

                if(null == parentEntity.getSecurity()) {
                    throw new IllegalStateException("Security of parent entity '" + parentEntity.getName() + "' must be configured");
                }

                if(parentEntity.getSecurity().isUserOrClientDeclared()) {
                    security.setUser(parentEntity.getSecurity().getUser());
                    security.setClient(parentEntity.getSecurity().getClient());
                    break;
                }

                if(Strings.isBlank(parentEntity.getSecurity().getParent())){
                    throw new IllegalStateException("Security of parent entity '" + parentEntity.getName() + "' must be configured");
                }

                // Visited names are kept lower-case; e.g. for A→B→A, B is recorded, and A's parent
                // 'b' is then found among them and reported as a cycle.
                if(parents.contains(parentEntity.getSecurity().getParent().toLowerCase())){
                    throw new IllegalStateException("Cyclic parent security detected [" + Strings.join(parents, ',') + "], check security config");
                }

                parents.add(parentEntity.getName().toLowerCase());

                childEntity = parentEntity;
                childSecurity = parentEntity.getSecurity();
            }
        }

        if(null != security) {
            if(null != security.getOperations()) {
                security.getOperations().values().forEach(o -> {
                    if(null != o.getScopes()) {
                        for(int i=0;i<o.getScopes().length;i++) {
                            // Placeholders in each operation scope are replaced in place in the
                            // scopes array.
                            o.getScopes()[i] = MetaEntity.Perms.resolvePlaceholders(entity, o.getScopes()[i]);
                        }
                    }
                });
            }

            //license scopes
            if(security.isUserEnabled()) {
                // User and client scopes are parsed into separate Perms objects and each is
                // resolved against this entity.
                MetaEntity.Perms perms = new MetaEntity.Perms();
                for(String p : security.getUser().getScopesOrEmpty()){
                    perms.parse(p);
                }
                entity.setUserPerms(perms.resolve(entity));
            }

            //api scopes
            if(security.isClientEnabled()) {
                MetaEntity.Perms perms = new MetaEntity.Perms();
                for(String p : security.getClient().getScopesOrEmpty()){
                    perms.parse(p);
                }
                entity.setClientPerms(perms.resolve(entity));
            }
        }

        // Filters are wrapped in a set named after the entity, with the entity's source, and
        // handed to the SQL meta reader before being stored on the entity.
        if(!entity.getFilters().isEmpty()) {
            MetaQueryFilterSet qfs = new MetaQueryFilterSet();
            qfs.setSource(entity.getSource());
            qfs.setName(entity.getName());
            qfs.setFilters(entity.getFilters());

            sqlMetaReader.processFilterSet(qfs);

            entity.setFilterSet(qfs);
        }
    }

    /**
     * Relations are processed before validation, so the foreign and required flags they set are in
     * place when the entity is validated; class-backed entities skip validation. Sorting of
     * redundancies, logical deletes and row rules runs only after all are built.
     */
    public void completeProcess(MetaApi api, MetaEntity entity) {
        //处理冗余字段
        entity.getFields().values().forEach(field -> {
            postProcessRedundantField(api, entity, field);
        });

        //解析关联
        entity.getRelations().values().forEach(relation -> processRelation(api, entity, relation));

        if(Strings.isEmpty(entity.getClassName())) {
            validator.validate("Entity("+entity.getName()+")", entity);
        }

        //解析依赖项
        resolveDeps(api, entity);
        //解析行级安全
        resolveRowSecurities(api, entity);
        //解析事件
        resolveEvents(api, entity);
        //逻辑删除处理
        completeProcessLogicalDeletes(api, entity);

        MetaUtils.sort(entity.getLocalRedundancies(), MetaEntity.LocalRedundancy.SORT_COMPARATOR);

        MetaUtils.sort(entity.getLogicalDeletes(), SecurityMatchable.SORT_COMPARATOR);
        MetaUtils.sort(entity.getRowSecurityRules(), SecurityMatchable.SORT_COMPARATOR);

        //ui
        if(null != entity.getUi()) {
            entity.getUi().complete(api, entity);
        }
    }

    /**
     * Disabled entries are skipped. Unless both filter and delete SQL are given, a field is
     * required and must exist, and the default filter is 't.<field> = 0', e.g. 't.deleted = 0' for
     * field 'deleted'. A missing handler becomes a bean named 'default'.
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
                    ld.setFilterSQL("t." + field.getName() + " = 0");
                }
            }

            MetaBean handler = ld.getHandler();
            if(null == handler) {
                handler = new MetaBean();
                handler.setName("default");

                ld.setHandler(handler);
            }

            String desc = "logicalDeletes["+ld.getName()+"]";
            resolveMetaBean(api, entity, handler, null, LogicalDeleteHandler.class, desc);
        });
    }

    /**
     * Computed once: an entity whose deps are already set keeps them.
     */
    protected void resolveDeps(MetaApi api, MetaEntity entity) {
        if(null == entity.getDeps()) {
            List<MetaEntity.Dep> deps = new ArrayList<>();
            resolveDeps(api, entity, deps);
            entity.setDeps(deps);
        }
    }

    /**
     * Adds one Dep per many-to-one relation; when reached from completeProcess, processRelation
     * has already rejected unknown targets for this entity.
     */
    protected void resolveDeps(MetaApi api, MetaEntity entity, List<MetaEntity.Dep> deps) {

        for(MetaRelation relation : entity.getRelations().values()){
            if(!relation.isManyToOne()) {
                continue;
            }

            MetaEntity target = api.getEntity(relation.getTargetEntity());
            deps.add(new MetaEntity.Dep(relation, target));
        }

    }

    /**
     * Ops entries are parsed as 'op=scope1,scope2', e.g. key 'read' with ['a','b'] gives
     * 'read=a,b'. Each enabled, unresolved rule then gets type 'default' if untyped, an optional
     * resolved parent link, and its provider and handler beans.
     */
    protected void resolveRowSecurities(MetaApi api, MetaEntity entity) {
        MetaRowSecurity rowSecurity = entity.getRowSecurity();
        if(null == rowSecurity) {
            return;
        }

        if(null != rowSecurity.getOps()){
            MetaEntity.Perms opsPerms = new MetaEntity.Perms();
            rowSecurity.getOps().forEach((k,v) -> {
                String s = k + "=" + Strings.join(v, ',');
                opsPerms.parse(s);
            });

            rowSecurity.setOpsPerms(opsPerms);
        }

        entity.getRowSecurityRules().values().forEach(rule -> {
            if(!rule.isEnabled()) {
                return;
            }
            if(rule.isResolved()) {
                return;
            }

            if(Strings.isEmpty(rule.getType())){
                rule.setType("default");
            }

            // A parent rule first resolves the parent entity's rules, then requires a
            // single-column parent id, no parent rules on the parent itself, and exactly one
            // enabled parent rule of the same type.
            if(!Strings.isEmpty(rule.getParent())) {
                MetaEntity parentEntity = api.getEntity(rule.getParent());
                if(null == parentEntity) {
                    throw new IllegalStateException("Parent entity '" + rule.getParent() + "' not found, check row security config");
                }

                if(!parentEntity.hasRowSecurityRules()) {
                    throw new IllegalStateException("Row security of parent entity '" + parentEntity.getName() + "' must be configured");
                }

                if(!isRowSecuritiesResolved(parentEntity)) {
                    resolveRowSecurities(api, parentEntity);
                }

                if(parentEntity.getIdentity().size() != 1) {
                    throw new IllegalStateException("Parent entity '" + rule.getParent() + "' must be single identity, check row security config");
                }

                for(MetaRowSecurityRule parentRowSecurity : parentEntity.getRowSecurityRules().values()) {
                    if(!Strings.isEmpty(parentRowSecurity.getParent())) {
                        throw new IllegalStateException("Parent entity '" + rule.getParent() + "' can not define row security with parent again");
                    }
                }

                List<MetaRowSecurityRule> securities = parentEntity.getRowSecurityRules(rule.getType());
                if(securities.isEmpty()) {
                    throw new IllegalStateException("Can't found enabled row security with type '" + rule.getType() + "' at parent '" + parentEntity.getName() + "'");
                }

                if(securities.size() > 1) {
                    throw new IllegalStateException("Enabled row security with type '" + rule.getType() + "' at parent '" + parentEntity.getName() + "' must be single");
                }

                MetaRowSecurityRule parentSecurity = securities.get(0);

                MetaRelation relation;
                // An explicit relation must be many-to-one to the parent; otherwise exactly one
                // many-to-one relation targeting the parent must exist.
                if(!Strings.isEmpty(rule.getRelation())) {
                    relation = entity.getRelation(rule.getRelation());
                    if(null == relation) {
                        throw new IllegalStateException("Relation '" + rule.getRelation() + "' not exists, check row security config");
                    }
                    if(!relation.isManyToOne()) {
                        throw new IllegalStateException("Relation '" + rule.getRelation() + "' must be many-to-one, check row security config");
                    }
                    if(!relation.getTargetEntity().equalsIgnoreCase(rule.getParent())) {
                        throw new IllegalStateException("Invalid target entity at relation '" + rule.getRelation() + "', check row security config");
                    }
                }else{
                    List<MetaRelation> relations = entity.getTargetRelations(parentEntity.getName(), MetaRelation.Type.MANY_TO_ONE);
                    if(relations.isEmpty()) {
                        throw new IllegalStateException("Can't found to-one relation reference to parent entity '" + parentEntity.getName() +"', check row security config");
                    }

                    if(relations.size() > 1) {
                        throw new IllegalStateException("Found multi to-one relations reference to parent entity '" + parentEntity.getName() +"', check row security config");
                    }

                    relation = relations.get(0);
                }

                // Only the first join field is used, matching the single-column parent id required
                // above.
                MetaField field = entity.getField(relation.getJoinFields().get(0).local);

                MetaRowSecurityRule.Parent parent = new MetaRowSecurityRule.Parent();
                parent.setEntity(parentEntity);
                parent.setId(parentEntity.getIdentity().values().iterator().next());
                parent.setSecurity(parentSecurity);
                parent.setLocalRelation(relation);
                parent.setLocalField(field);

                rule.setResolvedParent(parent);
            }


            resolveMetaBean(api, entity, rule, RowSecurityProvider.class, RowSecurityHandler.class, "rowSecurity[" + rule.getName() +"]");
        });
    }

    /**
     * An entity without rules counts as resolved; a single unresolved rule makes it unresolved.
     */
    protected boolean isRowSecuritiesResolved(MetaEntity entity) {

        if(null == entity.getRowSecurityRules()) {
            return true;
        }

        for(MetaRowSecurityRule rs : entity.getRowSecurityRules().values()) {
            if(!rs.isResolved()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Event names are checked ignoring case and empty handler lists are allowed; each handler is
     * resolved with its list index in the description, e.g. 'onEvents[0]'.
     */
    protected void resolveEvents(MetaApi api, MetaEntity entity) {

        entity.getOnEvents().forEach((event, handlers) -> {
            if(!MetaEntityOnEvent.isEventIgnoreCase(event)) {
                throw new IllegalStateException("Invalid event '" + event + "'");
            }
            if(null == handlers || handlers.isEmpty()) {
                return;
            }
            for(int i=0;i<handlers.size();i++) {
                MetaEntityOnEvent handler = handlers.get(i);
                String desc = "onEvents["+i+"]";
                resolveMetaBean(api, entity, handler, EntityEventHandlerFactory.class, EntityEventHandler.class, desc);
            }
        });


    }

    /**
     * An empty format is matched against every api format and, since the loop does not stop, the
     * last match wins. A named format must exist unless it is 'none'.
     */
    protected void postProcessField(MetaApi api, MetaEntity entity, MetaField field) {
        //title
        if(Strings.isEmpty(field.getTitle())) {
            field.setTitle(nameToTitle(field.getName()));
        }

        //数据类型
        if(!Strings.isEmpty(field.getDataType())){
            field.setResolvedType(Types.resolveType(api, field.getDataType()));
        }

        //格式
        if(Strings.isEmpty(field.getFormat())){
            for(MetaFormat format : api.getFormats().values()) {
                if(format.match(entity, field)){
                    field.setFormat(format.getName());
                    field.setResolvedFormat(format);
                }
            }
        }else if(!MetaFormat.isNone(field.getFormat())){
            MetaFormat format = api.getFormat(field.getFormat());
            if(null == format){
                throw new IllegalStateException("Invalid format '" + field.getFormat() + "' at field '" + field.getName() + "'");
            }
            field.setResolvedFormat(format);
        }

        //用于验证
        if(!Strings.isEmpty(field.getValidate())){
            // The validate expression is parsed into copyNew of the resolved format, or a new
            // format, which then becomes the field's resolved format.
            MetaFormat format;
            if(null != field.getResolvedFormat()){
                format = field.getResolvedFormat().copyNew();
            }else{
                format = new MetaFormat();
            }
            field.setResolvedFormat(format);
            ValidateExprParser.parse(field.getValidate(), format);
        }

        //选项
        if(!Strings.isEmpty(field.getOptions())) {
            // Options must name an existing option set; its title replaces the name-derived title
            // only when no title was declared.
            MetaOptionSet os = api.getOptionSet(field.getOptions());
            if(null == os) {
                throw new IllegalStateException("The options '" + field.getOptions() + "' defined at field '" + field.getName() + "' not exists");
            }
            field.setOptionSet(os);
            if(!field.isTitleDeclared()  && !Strings.isEmpty(os.getTitle())) {
                field.setTitle(os.getTitle());
            }
        }

        //编解码
        resolveMetaBean(api, field, field.getEncoder(), FieldEncoder.class, "field[" + field.getName() +"].encoder");
        // Encoder and decoder beans are resolved for every field, with descriptions such as
        // 'field[name].encoder'.
        resolveMetaBean(api, field, field.getDecoder(), FieldDecoder.class, "field[" + field.getName() +"].decoder");
    }

    /**
     * Queryable one-to-many and many-to-many relations cannot target a remote entity.
     */
    protected void postProcessRelation(MetaApi api, MetaEntity entity, MetaRelation relation) {
        if(relation.isQueryable()) {
            String targetEntityName = relation.getTargetEntity();
            if(relation.isOneToMany() &&
                    api.getEntity(targetEntityName).isRemote()) {
                throw new IllegalStateException("Query one-to-many remote entity '" + targetEntityName + "' not supported!");
            }

            if(relation.isManyToMany() &&
                    api.getEntity(targetEntityName).isRemote()) {
                throw new IllegalStateException("Query many-to-many remote entity '" + targetEntityName + "' not supported!");
            }
        }
    }

    /**
     * A 'none' domain skips lookup and an explicit domain must exist. Otherwise 'Entity.field' is
     * tried first, when there is an entity, then a domain named like the field, used only if
     * auto-mapping; e.g. field 'email' in 'User' tries 'User.email', then 'email'.
     */
    protected void processDomain(MetaApi api, MetaEntity entity, MetaField field) {
        if(MetaDomain.isNone(field.getDomain())) {
            return;
        }

        MetaDomain domain;
        if (!Strings.isEmpty(field.getDomain())) {
            domain = api.getDomain(field.getDomain());
            if (null == domain) {
                throw new IllegalStateException("Domain '" + field.getDomain() + "' no found, check field '" + field.getName() + "'");
            }
        } else {
            domain = null == entity ? null : api.getDomain(entity.getName() + "." + field.getName());
            if (null == domain) {
                domain = api.getDomain(field.getName());
                if (null != domain && !domain.isAutoMapping()) {
                    domain = null;
                }
            }
        }

        // Narrow entities copy through tryCopyFromDomain, all others through MetaUtils.tryCopy.
        if(null != domain) {
            if(null != entity && entity.isNarrowEntity()) {
                field.tryCopyFromDomain(domain);
            }else{
                MetaUtils.tryCopy(domain, field);
            }
        }
    }

    /**
     * A redundant field mirrors a field of the many-to-one target reached through fromRelation: it
     * copies the type, defaults creatable and updatable to false, and is recorded as a local
     * redundancy here and a foreign one on the source entity.
     */
    protected void postProcessRedundantField(MetaApi api, MetaEntity entity, MetaField field) {
        if(!field.isRedundant()) {
            return;
        }

        String fromRelationName = field.getFromRelation();
        String fromFieldName = field.getFromField();

        MetaRelation fromRelation = entity.getRelation(fromRelationName);
        if(null == fromRelation) {
            throw new IllegalStateException("The from relation '" + fromRelationName + "' not exists, check redundant field '" + field.getName() + "'");
        }

        if(!fromRelation.isManyToOne()){
            throw new IllegalStateException("The from relation '" + fromRelationName + "' must be many-to-one, check redundant field '" + field.getName() + "'");
        }

        MetaEntity fromEntity = api.getEntity(fromRelation.getTargetEntity());
        MetaField fromField = fromEntity.getField(fromFieldName);
        if(null == fromField) {
            throw new IllegalStateException("The from field '" + fromFieldName + "' not exists at entity '" +
                    fromEntity.getName() + ", check redundant field '" + field.getName() + "'");
        }

        fromField.tryCopyTypeTo(field);
        // A redundant field without a required flag is required when the relation is not optional
        // and the source field is required.
        if(null == field.getRequired() && null != fromRelation.getOptional()) {
            field.setRequired(!fromRelation.getOptional() && fromField.isRequired());
        }

        //creatable,updatable property
        if(null == field.getCreatable()){
            field.setCreatable(false);
        }
        if(null == field.getUpdatable()){
            field.setUpdatable(false);
        }
        // The source entity's field is changed as well: an unset updatable flag becomes false.
        if(null == fromField.getUpdatable()) {
            fromField.setUpdatable(false);
        }

        //关联信息
        Map<MetaField, MetaField> joinFields = new LinkedHashMap<>();
        for(MetaRelation.JoinField jf : fromRelation.getJoinFields()) {
            joinFields.put(entity.getField(jf.local), fromEntity.getField(jf.target));
        }

        //local
        MetaEntity.LocalRedundancy localRedundancy = new MetaEntity.LocalRedundancy();
        localRedundancy.setField(field);
        localRedundancy.setJoinRelation(fromRelation);
        localRedundancy.setJoinFields(joinFields);
        localRedundancy.setFromEntity(fromEntity);
        localRedundancy.setFromField(fromField);

        entity.addLocalRedundancy(field.getName(), localRedundancy);

        //foreign
        MetaEntity.ForeignRedundancy foreignRedundancy = new MetaEntity.ForeignRedundancy();
        foreignRedundancy.setField(fromField);
        foreignRedundancy.setJoinRelation(fromRelation);
        foreignRedundancy.setJoinFields(joinFields);
        foreignRedundancy.setToEntity(entity);
        foreignRedundancy.setToField(field);

        fromEntity.addForeignRedundancy(fromField.getName(), foreignRedundancy);
    }

    // referenceTo

    /**
     * 生成Id字段的外键关系（仅针对ref声明）
     */
    private void postProcessReferenceTo(MetaApi api, MetaEntity entity, MetaField field, Map<String,MetaRelation> multiToOneRelations) {
        // referenceTo is 'Entity' or 'Entity.field'; e.g. 'Order.id' gives entity 'Order' and
        // field 'id', while a text starting with a dot has index 0 and is taken whole as the
        // entity name.
        int dotIndex = field.getReferenceTo().indexOf('.');
        String targetEntityName;
        String targetFieldName;

        if(dotIndex > 0) {
            targetEntityName = field.getReferenceTo().substring(0, dotIndex);
            targetFieldName = field.getReferenceTo().substring(dotIndex + 1);
        }else {
            targetEntityName = field.getReferenceTo();
            targetFieldName = null;
        }

        //target entity id
        MetaEntity targetEntity = api.getEntity(targetEntityName);
        if(null == targetEntity) {
            throw new IllegalStateException("The target entity '" + targetEntityName +"' not exists");
        }

        // The target needs an id; with a composite id the field must be named and must be an
        // identity, while a single id is picked by findUniqueIdentity.
        Map<String,MetaField> targetEntityId = targetEntity.getIdentity();
        if(targetEntityId.isEmpty()){
            throw new IllegalStateException("The target entity '" + targetEntityName +"' has no id");
        }

        if(targetEntityId.size() > 1 && Strings.isEmpty(targetFieldName)) {
            throw new IllegalStateException("The ref field must be specified for entity '" + targetEntityName +"' with composite id");
        }

        final MetaField targetField;
        if(!Strings.isEmpty(targetFieldName)){
            targetField =  targetEntity.getField(targetFieldName);

            if(null == targetField) {
                throw new IllegalStateException("The referenced field '" + field.getReferenceTo() + "' not exists");
            }

            if(!targetField.isIdentity()) {
                throw new IllegalStateException("The referenced field '" + field.getReferenceTo() + "' must be identity");
            }
        }else {
            targetField = targetEntity.findUniqueIdentity();
            if(null == targetField) {
                throw new IllegalStateException("The target entity '" + targetEntityName +"' has composite id, the ref field must be specified");
            }
        }

        //type
        targetField.tryCopyTypeTo(field);

        //new relation
        String name = field.getRelationName();

        //composite id, add join field only.
        if(targetEntityId.size() > 1) {
            // Composite ids share one relation per name (default: target name with its first
            // letter lower-cased, e.g. 'OrderLine' gives 'orderLine'), and each referencing field
            // adds a join field; the relation is added after its join count is checked.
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
                // Only the field that creates the shared relation sets its optional and logical
                // values and has logical and persist cleared; later fields for that relation keep
                // theirs.
                relation.setLogical(field.getLogical());

                field.setLogical(null);
                field.setPersist(null);

                multiToOneRelations.put(name, relation);
            }

            relation.addJoinField(new MetaRelation.JoinField(field.getName(), targetField.getName()));
            return;
        }

        // Default name for single-id references: a field such as 'orderIdBuyer' targeting 'order'
        // uses suffix 'Buyer', a field named like the target uses the target name, others join
        // field and target names. Suffixes '_2' to '_9' avoid clashes, and the loop otherwise
        // leaves the last candidate.
        if(Strings.isEmpty(name)) {

            final String prefix;
            if(Strings.startsWithIgnoreCase(field.getName(), targetEntityName + "Id")) {
                // The suffix is the text after the entity name and its "Id".
                String suffix = field.getName().substring(targetEntityName.length() + 2);
                prefix = Strings.lowerCamel(targetEntityName, suffix);
            }else if(field.getName().equalsIgnoreCase(targetEntityName)) {
                prefix = Strings.lowerFirst(targetEntityName);
            }else{
                prefix = Strings.lowerCamel(field.getName(), targetEntityName);
            }

            for (int i = 1; i < 10; i++) {
                name = prefix + (i > 1 ? "_" + String.valueOf(i) : "");
                if(entity.getRelation(name) == null) {
                    break;
                }
            }

        }else{
            // An explicit relation name must not already exist on the entity.
            if(null != entity.getRelation(name)) {
                throw new IllegalStateException("The relation name '" + name  + "' defined at field '" + field.getName() + "' already exists!");
            }
        }

        //relation title
        String title = field.getTitle();
        // One trailing marker, 'id' or the listed Chinese words for identifier or primary key, is
        // stripped and the rest trimmed; '唯一标识' is tested before '标识' so the longer one goes
        // whole. E.g. 'Order Id' becomes 'Order', which, equal to the target name, takes the
        // target's title or name.
        if(!Strings.isEmpty(title)) {
            if(Strings.endsWithIgnoreCase(title, "id")) {
                title = Strings.removeEndIgnoreCase(title, "id");
            }else if(Strings.endsWithIgnoreCase(title, "唯一标识")) {
                title = Strings.removeEndIgnoreCase(title, "唯一标识");
            }else if(Strings.endsWithIgnoreCase(title, "标识")) {
                title = Strings.removeEndIgnoreCase(title, "标识");
            }else if(Strings.endsWithIgnoreCase(title, "主键")) {
                title = Strings.removeEndIgnoreCase(title, "主键");
            }

            title = title.trim();

            if(title.equalsIgnoreCase(targetEntity.getName())) {
                title = targetEntity.getTitleOrName();
            }
        }

        //relation
        MetaRelation relation = new MetaRelation();
        relation.setName(name);
        relation.setTitle(title);
        relation.setType(MetaRelation.Type.MANY_TO_ONE);
        relation.setTargetEntity(targetEntity.getName());

        // optional is the opposite of required, and internal, logical, expandable and queryable
        // are copied from the field.
        relation.setOptional(!field.isRequired());
        relation.setInternal(field.getInternal());
        relation.setLogical(field.getLogical());

        // Logical and persist are cleared on the field once carried over to the relation.
        field.setLogical(null);
        field.setPersist(null);

        relation.setExpandable(field.getExpandable());
        relation.setQueryable(field.getQueryable());

        // An expandable relation is joinable unless the field sets joinable explicitly, which
        // wins.
        if(relation.isExpandable()) {
            relation.setJoinable(true);
        }

        if(null != field.getJoinable()) {
            relation.setJoinable(field.getJoinable());
        }

        relation.addJoinField(new MetaRelation.JoinField(field.getName(), targetField.getName()));

        entity.addRelation(relation);
    }

    /**
     * Each collected relation must not clash with an existing name and needs one join field per
     * target id column; e.g. a two-column id referenced by only one field fails.
     */
    private void processReferenceToCompositeId(MetaApi api, MetaEntity entity, Map<String,MetaRelation> relations) {
        relations.forEach((name, relation) -> {
            if(entity.getRelation(name) != null) {
                throw new IllegalStateException("Found duplicate relation '" + name +"' -> '");
            }

            //target entity id
            MetaEntity targetEntity = api.getEntity(relation.getTargetEntity());
            Map<String,MetaField> targetId = targetEntity.getIdentity();

            //check join fields
            if(relation.getJoinFields().size() != targetId.size()) {
                throw new IllegalStateException("Incorrect size of join fields " + JSON.stringify(relation.getJoinFields()) +
                        " , expected " + targetId.size() + " but " + relation.getJoinFields().size() + ", check relation '" + name + "'");
            }

            //add relation
            entity.addRelation(relation);
        });
    }

    /**
     * Target and any join entity must exist. For many-to-one, each local join field becomes a
     * foreign key and, if required is unset and optional is set, required becomes the opposite of
     * optional.
     */
    private void processRelation(MetaApi api, MetaEntity entity, MetaRelation relation) {
        MetaEntity target = api.getEntity(relation.getTargetEntity());
        if(null == target) {
            throw new IllegalStateException("The target entity '" + relation.getTargetEntity() +"' not found at relation '" + relation.getName() + "'");
        }

        MetaEntity join = null;
        if(!Strings.isEmpty(relation.getJoinEntity())) {
            join = api.getEntity(relation.getJoinEntity());
            if(null == join) {
                throw new IllegalStateException("The join entity '" + relation.getJoinEntity() +"' not found at relation '" + relation.getName() + "'");
            }
        }

        //多对一
        if(relation.isManyToOne()) {
            for(MetaRelation.JoinField jf : relation.getJoinFields()) {
                MetaField field = entity.getField(jf.local);
                if(null != field) {
                    //set foreign key
                    field.setForeign(true);

                    if(null == field.getRequired() && null != relation.getOptional()) {
                        field.setRequired(!relation.getOptional());
                    }
                }
            }
            return;
        }

        //一对多
        if(relation.isOneToMany()) {
            String inverseRelationName = relation.getInverseRelationName();
            // An explicit inverse name is only checked for existence; neither side's inverse name
            // is changed.
            if(!Strings.isEmpty(inverseRelationName)) {
                if(null == target.getRelation(inverseRelationName)) {
                    throw new IllegalStateException("The inverseRelationName '" + inverseRelationName + "' not found in target entity '" + target.getName() + "'");
                }
            }else {

                // Otherwise the inverse is found by inverse fields, or as the single many-to-one
                // on the target pointing back (to the wide entity for narrow ones), and each side
                // records the other's name.
                if(null != relation.getInverseFields() && relation.getInverseFields().length > 0) {
                    MetaRelation inverse = target.findRelationByLocalFields(relation.getInverseFields());
                    if(null == inverse) {
                        throw new IllegalStateException("No inverse relation with local fields[" +
                                Strings.join(relation.getInverseFields(), ',') + "] at target entity '" + target.getName() + "'");
                    }
                    relation.setInverseRelationName(inverse.getName());
                    inverse.setInverseRelationName(relation.getName());
                }else{
                    String entityName = entity.isNarrowEntity() ? entity.getWideEntity() :  entity.getName();
                    List<MetaRelation> relations = target.getTargetRelations(entityName, MetaRelation.Type.MANY_TO_ONE);
                    if(relations.isEmpty()) {
                        throw new IllegalStateException("No inverse many-to-one relation at target entity '" + target.getName() +"' reference to '" + entityName + "'");
                    }
                    if(relations.size() > 1){
                        throw new IllegalStateException("Can't determinate the unique inverse many-to-one relation at target entity '" + target.getName() +
                                        "', there are " + relations.size() + " candidate relations");
                    }

                    MetaRelation inverse = relations.get(0);
                    relation.setInverseRelationName(inverse.getName());
                    inverse.setInverseRelationName(relation.getName());
                }
            }
        }

        //一对一或多对多
        if(null == relation.getQueryable() ) {
            if(!relation.isManyToOne() && relation.isExpandable()) {
                relation.setQueryable(true);
            }
        }

        // An undeclared title takes the target entity's title.
        if(!relation.isTitleDeclared()) {
            relation.setTitle(api.getEntity(relation.getTargetEntity()).getTitle());
        }
    }

    /**
     * Applies the naming strategy to the name extracted from the resource, as done for an entity's
     * default name.
     */
    public String getEntityName(Resource resource){
        return entityName(extractName(resource));
    }

    private String entityName(String name){
        return namingStrategy.entityName(name);
    }

    /**
     * True if any field is an identity; processField has already made any field named 'id' one.
     */
    private boolean hasId(MetaEntity entity){
        for(MetaField f : entity.getFields().values()){
            if(f.isIdentity()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts a space before an upper-case letter that follows a lower-case letter or digit and
     * precedes a lower-case one, then capitalizes; e.g. 'orderItemName' gives 'Order Item Name'
     * while 'userID' gives 'UserID'. The i++ in insert skips the shifted character.
     */
    private String nameToTitle(String name) {
        StringBuilder buf = new StringBuilder(name);

        for (int i = 1; i < buf.length() - 1; i++) {
            char p = buf.charAt(i - 1);
            if ((Character.isLowerCase(p) || Character.isDigit(p)) &&
                    Character.isUpperCase(buf.charAt(i)) && Character.isLowerCase(buf.charAt(i + 1))) {
                buf.insert(i++, ' ');
            }
        }

        return Strings.upperFirst(buf.toString());
    }


}
