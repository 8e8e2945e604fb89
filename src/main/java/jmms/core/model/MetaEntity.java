/*
 * Models an entity definition: its table, service binding, fields, relations, per-operation
 * settings, row security, query expressions and the permission scopes each operation needs. Fields
 * and relations live in insertion-ordered maps looked up by exact name. Derived lookups such as
 * identity, meta field or relation search rescan those maps on every call, so they always reflect
 * the current map. applyExtension merges a second definition into this one, merging fields and
 * relations by name and then copying the other's remaining settings over. Redundancy records,
 * dependencies and custom operations are only stored here; foreign redundancies alone get
 * de-duplication.
 */
package jmms.core.model;

import jmms.core.parser.GensParser;
import leap.lang.Strings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetaEntity extends MetaModelBase {

    /**
     * The scopes required by each operation, parsed from "op=scope1,scope2" (one operation) or "scope" (all
     * operations) expressions. Create, update and delete fall back to write, find and query to read, and write and
     * read to the scopes for all operations.
     */
    public static class Perms {

        /**
         * Key for scopes that apply to every operation. Parse stores under it any expression with
         * no operation prefix, and it is the last fallback in tryGetScopes.
         */
        public static final String ALL = "all";

        public static final String PLACEHOLDER_ENTITY = "${entity}";

        /**
         * Replaces the '${entity}' placeholder with the entity's name.
         */
        public static String resolvePlaceholders(MetaEntity entity, String scope) {
            // A null scope passes through unchanged, and every occurrence of the placeholder is
            // replaced. For example, 'app:${entity}:read' for entity 'order' becomes
            // 'app:order:read'.
            return null == scope ? null : scope.replace(PLACEHOLDER_ENTITY, entity.getName());
        }

        /**
         * Maps an operation key to its scopes. Linked collections keep declaration order, so the
         * returned arrays list scopes as they were written.
         */
        private final Map<String, Set<String>> scopes = new LinkedHashMap<>();

        /**
         * Adds one expression and ignores a blank one. Repeated calls for the same operation
         * accumulate into the same set rather than replacing it.
         */
        public void parse(String expr) {
            if(Strings.isBlank(expr)) {
                return;
            }
            String op = ALL;
            String s  = expr;
            // Only an '=' after the first character splits off an operation. With no '=', or '='
            // at position 0, the whole text is taken as scopes for ALL.
            int index = expr.indexOf('=');
            if(index > 0) {
                // The operation is trimmed and lower-cased to match the lower-cased lookup in
                // tryGetScopes. For example, 'Update=s1,s2' files s1 and s2 under 'update'.
                op = expr.substring(0, index).trim().toLowerCase();
                s  = expr.substring(index + 1);
            }
            Set<String> set = scopes.computeIfAbsent(op, k -> new LinkedHashSet<>());
            for(String scope : Strings.split(s, ',')) {
                set.add(scope);
            }
        }

        /**
         * Returns a new Perms with placeholders replaced in every scope and leaves this one
         * unchanged, so it can be resolved again for another entity. Scopes that resolve to the
         * same text collapse into one set entry.
         */
        public Perms resolve(MetaEntity entity) {
            Perms resolved = new Perms();
            scopes.forEach((op, set) -> {
                Set<String> rs = new LinkedHashSet<>();
                set.forEach(s -> rs.add(resolvePlaceholders(entity, s)));
                resolved.scopes.put(op, rs);
            });
            return resolved;
        }

        /**
         * Returns the scopes of the operation (see the fallbacks above), or null when it requires none.
         */
        public String[] tryGetScopes(String op) {
            // Keys are looked up in fallback order, and the first key present wins even if its set
            // is empty. For example, after parsing 'write=w' and 'r', delete yields [w], find
            // yields [r] through ALL, and an unknown 'export' yields null because only its own key
            // is checked.
            String name = op.toLowerCase();
            switch (name) {
                case "create":
                case "update":
                case "delete":
                    return get(name, "write", ALL);
                case "find":
                case "query":
                    return get(name, "read", ALL);
                case "read":
                case "write":
                    return get(name, ALL);
                default:
                    return get(name);
            }
        }

        /**
         * All the scopes referenced by any operation.
         */
        public String[] getAllScope() {
            // Union of all operations' scopes in first-seen order with duplicates dropped. Returns
            // null rather than an empty array when nothing was parsed.
            Set<String> all = new LinkedHashSet<>();
            scopes.values().forEach(all::addAll);
            return all.isEmpty() ? null : all.toArray(new String[0]);
        }

        /**
         * These accessors all go through tryGetScopes and so apply the same fallbacks. For
         * example, getQueryScope may return the read scopes or the scopes for all operations.
         */
        public String[] getReadScope() {
            return tryGetScopes("read");
        }

        public String[] getWriteScope() {
            return tryGetScopes("write");
        }

        public String[] getCreateScope() {
            return tryGetScopes("create");
        }

        public String[] getUpdateScope() {
            return tryGetScopes("update");
        }

        public String[] getDeleteScope() {
            return tryGetScopes("delete");
        }

        public String[] getFindScope() {
            return tryGetScopes("find");
        }

        public String[] getQueryScope() {
            return tryGetScopes("query");
        }

        /**
         * Tries the keys in the given order and returns a new array copied from the first set
         * found, or null when no key is present.
         */
        private String[] get(String... ops) {
            for(String op : ops) {
                Set<String> set = scopes.get(op);
                if(null != set) {
                    return set.toArray(new String[0]);
                }
            }
            return null;
        }
    }

    /**
     * A field of this entity copied from a field of a many-to-one target.
     */
    public static class LocalRedundancy {

        /**
         * Orders by the redundant field's sort order, so every redundancy being sorted needs its
         * field set first.
         */
        public static final Comparator<LocalRedundancy> SORT_COMPARATOR =
                (r1, r2) -> Float.compare(r1.getField().getSortOrder(), r2.getField().getSortOrder());

        /**
         * The redundant field on this entity. fromField on fromEntity is its source, reached
         * through joinRelation.
         */
        protected MetaField                field;
        protected MetaRelation             joinRelation;
        protected Map<MetaField, MetaField> joinFields;
        protected MetaEntity               fromEntity;
        protected MetaField                fromField;

        public MetaField getField() {
            return field;
        }

        public void setField(MetaField field) {
            this.field = field;
        }

        public MetaRelation getJoinRelation() {
            return joinRelation;
        }

        public void setJoinRelation(MetaRelation joinRelation) {
            this.joinRelation = joinRelation;
        }

        /**
         * Local join field to the field of the from entity.
         */
        public Map<MetaField, MetaField> getJoinFields() {
            return joinFields;
        }

        public void setJoinFields(Map<MetaField, MetaField> joinFields) {
            this.joinFields = joinFields;
        }

        public MetaEntity getFromEntity() {
            return fromEntity;
        }

        public void setFromEntity(MetaEntity fromEntity) {
            this.fromEntity = fromEntity;
        }

        public MetaField getFromField() {
            return fromField;
        }

        public void setFromField(MetaField fromField) {
            this.fromField = fromField;
        }
    }

    /**
     * A field of this entity that is copied to a redundant field of another entity.
     */
    public static class ForeignRedundancy {

        /**
         * The field on this entity whose value is copied. toField on toEntity holds the copy,
         * linked through joinRelation.
         */
        protected MetaField                field;
        protected MetaRelation             joinRelation;
        protected Map<MetaField, MetaField> joinFields;
        protected MetaEntity               toEntity;
        protected MetaField                toField;

        public MetaField getField() {
            return field;
        }

        public void setField(MetaField field) {
            this.field = field;
        }

        public MetaRelation getJoinRelation() {
            return joinRelation;
        }

        public void setJoinRelation(MetaRelation joinRelation) {
            this.joinRelation = joinRelation;
        }

        /**
         * Join field of the to entity to the field of this entity.
         */
        public Map<MetaField, MetaField> getJoinFields() {
            return joinFields;
        }

        public void setJoinFields(Map<MetaField, MetaField> joinFields) {
            this.joinFields = joinFields;
        }

        public MetaEntity getToEntity() {
            return toEntity;
        }

        public void setToEntity(MetaEntity toEntity) {
            this.toEntity = toEntity;
        }

        public MetaField getToField() {
            return toField;
        }

        public void setToField(MetaField toField) {
            this.toField = toField;
        }
    }

    /**
     * A many-to-one dependency on the target entity.
     */
    public static class Dep {

        /**
         * Both values are fixed at construction and cannot be replaced afterwards.
         */
        protected final MetaRelation relation;
        protected final MetaEntity   target;

        public Dep(MetaRelation relation, MetaEntity target) {
            this.relation = relation;
            this.target = target;
        }

        public MetaRelation getRelation() {
            return relation;
        }

        public MetaEntity getTarget() {
            return target;
        }
    }

    /**
     * Field names that are disabled, internal, filterable or sortable.
     */
    public static class $Fields {

        /**
         * Each set stays null until assigned, because no empty default is created.
         */
        protected Set<String> disable;
        protected Set<String> internal;
        protected Set<String> filterable;
        protected Set<String> sortable;

        public Set<String> getDisable() {
            return disable;
        }

        public void setDisable(Set<String> disable) {
            this.disable = disable;
        }

        public Set<String> getInternal() {
            return internal;
        }

        public void setInternal(Set<String> internal) {
            this.internal = internal;
        }

        public Set<String> getFilterable() {
            return filterable;
        }

        public void setFilterable(Set<String> filterable) {
            this.filterable = filterable;
        }

        public Set<String> getSortable() {
            return sortable;
        }

        public void setSortable(Set<String> sortable) {
            this.sortable = sortable;
        }
    }

    /**
     * Named query expressions.
     */
    public static class QueryExprs {

        /**
         * Starts empty and keeps insertion order. applyExtension merges another entity's
         * QueryExprs into this object rather than replacing it.
         */
        protected Map<String, MetaEntityGroupBy>    groupBys   = new LinkedHashMap<>();
        protected Map<String, MetaEntitySelect>     selects    = new LinkedHashMap<>();
        protected Map<String, MetaEntityOrderBy>    orderBys   = new LinkedHashMap<>();
        protected Map<String, MetaEntityAggregates> aggregates = new LinkedHashMap<>();
        protected Map<String, MetaEntityFilters>    filters    = new LinkedHashMap<>();

        public Map<String, MetaEntityGroupBy> getGroupBys() {
            return groupBys;
        }

        public void setGroupBys(Map<String, MetaEntityGroupBy> groupBys) {
            this.groupBys = groupBys;
        }

        public Map<String, MetaEntitySelect> getSelects() {
            return selects;
        }

        public void setSelects(Map<String, MetaEntitySelect> selects) {
            this.selects = selects;
        }

        public Map<String, MetaEntityOrderBy> getOrderBys() {
            return orderBys;
        }

        public void setOrderBys(Map<String, MetaEntityOrderBy> orderBys) {
            this.orderBys = orderBys;
        }

        public Map<String, MetaEntityAggregates> getAggregates() {
            return aggregates;
        }

        public void setAggregates(Map<String, MetaEntityAggregates> aggregates) {
            this.aggregates = aggregates;
        }

        public Map<String, MetaEntityFilters> getFilters() {
            return filters;
        }

        public void setFilters(Map<String, MetaEntityFilters> filters) {
            this.filters = filters;
        }
    }

    protected String                                 className;
    protected String                                 table;
    /**
     * When the other definition sets this flag, applyExtension lets its table replace this one's
     * even if this one already has a table.
     */
    protected boolean                                tableNameDeclared;
    protected String                                 path;
    protected String                                 dataSource;
    /**
     * A null value here counts as enabled in isEnabled.
     */
    protected Boolean                                enabled;
    protected Boolean                                anonymous;
    /**
     * A null value counts as false in isCascadeDelete.
     */
    protected Boolean                                cascadeDelete;
    /**
     * A non-empty value makes isNarrowEntity return true.
     */
    protected String                                 wideEntity;
    protected boolean                                remote;
    protected boolean                                remoteDirectly;
    protected String                                 serviceName;
    protected String                                 servicePath;
    protected String                                 serviceUrl;
    protected MetaService                            serviceObject;
    protected String                                 generates;
    /**
     * Created on first access by getGens when unset.
     */
    protected GensParser.Gens                        gens;
    protected String                                 queryView;
    protected MetaBean                               queryFilter;
    protected MetaEntityUI                           ui;
    protected String[]                               scopes;
    protected $Fields                                $fields;
    protected Map<String, Object>                    xattrs;
    /**
     * Each key maps to an array of names. The map is empty by default and is replaced wholesale by
     * setKeys.
     */
    protected Map<String, String[]>                  keys           = new LinkedHashMap<>();
    protected Map<String, MetaField>                 fields         = new LinkedHashMap<>();
    protected Map<String, MetaRelation>              relations      = new LinkedHashMap<>();
    protected Map<String, MetaQueryFilter>           filters        = new LinkedHashMap<>();
    protected MetaQueryFilterSet                     filterSet;
    protected MetaRowSecurity                        rowSecurity;
    /**
     * Named row securities kept separately from the single rowSecurity above; getRowSecurities
     * filters this map.
     */
    protected Map<String, MetaRowSecurity>           rowSecurities  = new LinkedHashMap<>();
    protected Map<String, MetaLogicalDelete>         logicalDeletes = new LinkedHashMap<>();
    protected MetaMultiTenant                        multiTenant;
    protected Map<String, List<MetaEntityOnEvent>>   onEvents       = new LinkedHashMap<>();
    protected Map<String, MetaEntityCreate>          creates        = new LinkedHashMap<>();
    protected Map<String, MetaEntityUpdate>          updates        = new LinkedHashMap<>();
    protected Map<String, MetaEntityDelete>          deletes        = new LinkedHashMap<>();
    protected Map<String, MetaEntityFind>            finds          = new LinkedHashMap<>();
    protected Map<String, MetaEntityQuery>           queries        = new LinkedHashMap<>();
    /**
     * Entity-level groupBys, selects, orderBys and aggregates are separate maps from those in
     * queryExprs. applyExtension copies these through the final property copy, not through the
     * queryExprs merge.
     */
    protected Map<String, MetaEntityGroupBy>         groupBys       = new LinkedHashMap<>();
    protected Map<String, MetaEntitySelect>          selects        = new LinkedHashMap<>();
    protected Map<String, MetaEntityOrderBy>         orderBys       = new LinkedHashMap<>();
    protected Map<String, MetaEntityAggregates>      aggregates     = new LinkedHashMap<>();
    protected QueryExprs                             queryExprs     = new QueryExprs();
    protected MetaSecurity                           security;
    protected boolean                                internal;
    protected boolean                                genFromDatabase;
    /**
     * Null when no permissions are declared; getUserPermsOrEmpty substitutes an empty Perms.
     */
    protected Perms                                  userPerms;
    protected Perms                                  clientPerms;
    /**
     * Null until set, because no default list is created.
     */
    protected List<Dep>                              deps;

    /**
     * Keyed by the name passed to addLocalRedundancy, so a second add under the same name replaces
     * the first. The map itself is final; only its contents change.
     */
    protected final Map<String, LocalRedundancy>         localRedundancies   = new LinkedHashMap<>();
    /**
     * Keyed by field name, with several redundancies per field, de-duplicated by target in
     * addForeignRedundancy.
     */
    protected final Map<String, List<ForeignRedundancy>> foreignRedundancies = new LinkedHashMap<>();
    protected final List<MetaOperation>                  customOperations    = new ArrayList<>();

    /**
     * Merges another definition of this entity: fields and relations are merged one by one, other non-empty
     * settings of the other entity win.
     */
    public void applyExtension(MetaEntity other) {
        // Fields and relations are merged first with adding allowed, so names unknown here are
        // added rather than rejected.
        applyExtensionFields(other.fields, true);
        applyExtensionRelations(other.relations, true);
        // This is the only place the table changes during a merge, since the final property copy
        // skips 'table'. For example, with this table 'orders' and an undeclared other table
        // 'order', 'orders' is kept.
        if(other.tableNameDeclared || Strings.isEmpty(table)) {
            table = other.table;
        }
        // Merges into the existing QueryExprs object so entries already defined here survive.
        copyProperties(other.queryExprs, queryExprs, true);
        // Copies the rest last, skipping what was merged above and the name, source, resource and
        // readFromMetaInf keys, so the merged entity keeps its own identity.
        copyProperties(other, this, true, "name", "source", "resource", "readFromMetaInf", "table", "fields", "relations",
                "queryExprs");
    }

    /**
     * Applies the field overrides of the 'ui' definition.
     */
    public void applyExtensionFields(Map<String, MetaField> fields) {
        // Strict variant: a field name that does not exist here throws instead of being added.
        applyExtensionFields(fields, false);
    }

    /**
     * Strict like the fields variant: a missing relation throws IllegalStateException, while an
     * existing one gets the other's properties copied in.
     */
    public void applyExtensionRelations(Map<String, MetaRelation> relations) {
        applyExtensionRelations(relations, false);
    }

    /**
     * Walks the other map in its order and skips null entries. An existing field is merged with
     * MetaField.applyExtension, and an unknown name is added or rejected depending on add.
     */
    private void applyExtensionFields(Map<String, MetaField> others, boolean add) {
        others.forEach((name, f) -> {
            // The lookup uses an exact, case-sensitive map key, so 'Name' and 'name' count as
            // different fields.
            MetaField field = getField(name);
            if(null == f) {
                return;
            }
            if(null != field) {
                field.applyExtension(f);
            }else if(add) {
                fields.put(name, f);
            }else {
                throw new IllegalStateException("The field '" + name + "' not exists at entity '" + this.name + "'");
            }
        });
    }

    /**
     * An existing relation receives the other's properties through copyProperties, not a
     * relation-level merge, and null entries are skipped.
     */
    private void applyExtensionRelations(Map<String, MetaRelation> others, boolean add) {
        others.forEach((name, r) -> {
            MetaRelation relation = getRelation(name);
            if(null == r) {
                return;
            }
            if(null != relation) {
                copyProperties(r, relation, true);
            }else if(add) {
                relations.put(name, r);
            }else {
                throw new IllegalStateException("The relation '" + name + "' not exists at entity '" + this.name + "'");
            }
        });
    }

    public boolean isEnabled() {
        // Only an explicit false disables the entity; an unset value leaves it enabled.
        return null == enabled || enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isNarrowEntity() {
        return !Strings.isEmpty(wideEntity);
    }

    public boolean isCascadeDelete() {
        return Boolean.TRUE.equals(cascadeDelete);
    }

    public GensParser.Gens getGens() {
        // Lazily creates an empty Gens, so this never returns null and callers can fill it in
        // place.
        if(null == gens) {
            gens = new GensParser.Gens();
        }
        return gens;
    }

    public void setGens(GensParser.Gens gens) {
        this.gens = gens;
    }

    public $Fields get$fields() {
        return $fields;
    }

    public void set$fields($Fields $fields) {
        this.$fields = $fields;
    }

    public MetaField getField(String name) {
        return fields.get(name);
    }

    public void addField(MetaField field) {
        fields.put(field.getName(), field);
    }

    public MetaField getFieldByColumn(String column) {
        // Linear scan in field order that compares columns case-insensitively. The first match
        // wins, and null field entries are skipped.
        for(MetaField field : fields.values()) {
            if(null != field && Strings.equalsIgnoreCase(column, field.getColumn())) {
                return field;
            }
        }
        return null;
    }

    /**
     * The identity fields by name.
     */
    public Map<String, MetaField> getIdentity() {
        // Builds a new map on each call, in field order and keyed by each field's own name, so
        // changing it does not touch the entity.
        Map<String, MetaField> map = new LinkedHashMap<>();
        fields.forEach((name, f) -> {
            if(null != f && f.isIdentity()) {
                map.put(f.getName(), f);
            }
        });
        return map;
    }

    /**
     * Returns the identity field, or null when there is none or the identity is composite.
     */
    public MetaField findUniqueIdentity() {
        Map<String, MetaField> identity = getIdentity();
        // With exactly one identity field, that field is returned. With none, or two or more (a
        // composite identity), the result is null.
        return identity.size() == 1 ? identity.values().iterator().next() : null;
    }

    public MetaField mustGetSingleIdentity() {
        // Turns the null result of findUniqueIdentity into an IllegalStateException naming this
        // entity.
        MetaField id = findUniqueIdentity();
        if(null == id) {
            throw new IllegalStateException("Entity '" + name + "' must have a single identity field");
        }
        return id;
    }

    /**
     * Returns the field that holds the meta data of records, or null.
     */
    public MetaField getMetaField() {
        // If several fields are flagged as meta, the first in field order is returned.
        for(MetaField field : fields.values()) {
            if(null != field && field.isMeta()) {
                return field;
            }
        }
        return null;
    }

    public boolean hasMetaField() {
        return null != getMetaField();
    }

    public MetaRelation getRelation(String name) {
        return relations.get(name);
    }

    public void addRelation(MetaRelation relation) {
        relations.put(relation.getName(), relation);
    }

    public List<MetaRelation> getTargetRelations(String targetEntity, MetaRelation.Type type) {
        // Requires the exact relation type and compares the target name case-insensitively.
        // Returns a new list that is empty when nothing matches.
        List<MetaRelation> list = new ArrayList<>();
        for(MetaRelation r : relations.values()) {
            if(r.getType() == type && Strings.equalsIgnoreCase(targetEntity, r.getTargetEntity())) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * Returns the relation whose local join fields are exactly the given fields (in any order), or null.
     */
    public MetaRelation findRelationByLocalFields(String[] localFields) {
        // Relations are tried in declaration order and the first match is returned. The counts
        // must agree, and every join field's local name must appear in localFields, compared
        // case-insensitively. For example, ['B','a'] matches a relation joining a and b, but
        // ['a','a'] does not.
        for(MetaRelation r : relations.values()) {
            if(r.getJoinFields().size() != localFields.length) {
                continue;
            }
            boolean matched = true;
            for(MetaRelation.JoinField jf : r.getJoinFields()) {
                boolean found = false;
                for(String f : localFields) {
                    if(f.equalsIgnoreCase(jf.local)) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    matched = false;
                    break;
                }
            }
            if(matched) {
                return r;
            }
        }
        return null;
    }

    /**
     * The single many-to-one relation that references the identity of the target entity.
     */
    public MetaRelation getSingleToOneRelationForTargetId(MetaEntity target) {
        // Throws first if the target lacks a single identity. A candidate must join on exactly one
        // field whose target is that identity, compared case-insensitively. Finding no candidate
        // or more than one throws IllegalStateException.
        MetaField id = target.mustGetSingleIdentity();
        MetaRelation found = null;
        for(MetaRelation r : getTargetRelations(target.getName(), MetaRelation.Type.MANY_TO_ONE)) {
            if(r.getJoinFields().size() == 1 && id.getName().equalsIgnoreCase(r.getJoinFields().get(0).target)) {
                if(null != found) {
                    throw new IllegalStateException("Found multi to-one relations reference to '" + target.getName() + "' at entity '" + name + "'");
                }
                found = r;
            }
        }
        if(null == found) {
            throw new IllegalStateException("No to-one relation reference to '" + target.getName() + "' at entity '" + name + "'");
        }
        return found;
    }

    /**
     * The many-to-one relation used to filter this entity by a record of the top entity, or null.
     */
    public MetaRelation getTopFilterRelation(String topEntity) {
        // When several many-to-one relations point to the top entity, the first in declaration
        // order is used.
        List<MetaRelation> list = getTargetRelations(topEntity, MetaRelation.Type.MANY_TO_ONE);
        return list.isEmpty() ? null : list.get(0);
    }

    public MetaEntityCreate getCreate(String name) {
        return creates.get(name);
    }

    public MetaEntityQuery getQuery(String name) {
        return queries.get(name);
    }

    /**
     * The rules of the row security, empty when there is none.
     */
    public Map<String, MetaRowSecurityRule> getRowSecurityRules() {
        // A new empty map is returned when there is no row security, so adding to it does not
        // affect the entity.
        return null == rowSecurity ? new LinkedHashMap<>() : rowSecurity.getRules();
    }

    public MetaRowSecurityRule getRowSecurityRule(String name) {
        return getRowSecurityRules().get(name);
    }

    /**
     * The enabled rules of the type.
     */
    public List<MetaRowSecurityRule> getRowSecurityRules(String type) {
        // Filters the rules of the single rowSecurity, keeping enabled rules whose type matches
        // case-insensitively.
        List<MetaRowSecurityRule> list = new ArrayList<>();
        for(MetaRowSecurityRule rule : getRowSecurityRules().values()) {
            if(rule.isEnabled() && Strings.equalsIgnoreCase(type, rule.getType())) {
                list.add(rule);
            }
        }
        return list;
    }

    public boolean hasRowSecurityRules() {
        return !getRowSecurityRules().isEmpty();
    }

    public MetaRowSecurity getRowSecurity(String name) {
        return rowSecurities.get(name);
    }

    /**
     * The enabled row securities of the type.
     */
    public List<MetaRowSecurity> getRowSecurities(String type) {
        // Unlike the rule lookup by type, this filters the named rowSecurities map, not the rules
        // of the single rowSecurity.
        List<MetaRowSecurity> list = new ArrayList<>();
        for(MetaRowSecurity rs : rowSecurities.values()) {
            if(rs.isEnabled() && Strings.equalsIgnoreCase(type, rs.getType())) {
                list.add(rs);
            }
        }
        return list;
    }

    /**
     * Counts every named row security, enabled or not.
     */
    public boolean hasRowSecurities() {
        return !rowSecurities.isEmpty();
    }

    /**
     * Returns a new empty Perms each time none is set, and changes to it are not stored on the
     * entity; the client variant below works the same way.
     */
    public Perms getUserPermsOrEmpty() {
        return null == userPerms ? new Perms() : userPerms;
    }

    public Perms getClientPermsOrEmpty() {
        return null == clientPerms ? new Perms() : clientPerms;
    }

    public Map<String, LocalRedundancy> getLocalRedundancies() {
        return localRedundancies;
    }

    public void addLocalRedundancy(String field, LocalRedundancy redundancy) {
        localRedundancies.put(field, redundancy);
    }

    public boolean hasLocalRedundancies() {
        return !localRedundancies.isEmpty();
    }

    /**
     * The redundancies of each field of this entity.
     */
    public Map<String, List<ForeignRedundancy>> getForeignRedundancies() {
        return foreignRedundancies;
    }

    /**
     * A redundancy to the same field of the same entity replaces the one added before.
     */
    public void addForeignRedundancy(String field, ForeignRedundancy redundancy) {
        // Removes an earlier entry that points to the same target entity and field objects,
        // compared by reference rather than equals, then appends the new one. Adding the same
        // target twice leaves one entry, placed last.
        List<ForeignRedundancy> list = foreignRedundancies.computeIfAbsent(field, k -> new ArrayList<>());
        list.removeIf(r -> r.getToEntity() == redundancy.getToEntity() && r.getToField() == redundancy.getToField());
        list.add(redundancy);
    }

    public boolean hasForeignRedundancies() {
        return !foreignRedundancies.isEmpty();
    }

    /**
     * Operations whose path is under the path of this entity.
     */
    public List<MetaOperation> getCustomOperations() {
        // Returns the live list. addCustomOperation appends in call order without de-duplication.
        return customOperations;
    }

    public void addCustomOperation(MetaOperation op) {
        customOperations.add(op);
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public boolean isTableNameDeclared() {
        return tableNameDeclared;
    }

    public void setTableNameDeclared(boolean tableNameDeclared) {
        this.tableNameDeclared = tableNameDeclared;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public Boolean getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(Boolean anonymous) {
        this.anonymous = anonymous;
    }

    public Boolean getCascadeDelete() {
        return cascadeDelete;
    }

    public void setCascadeDelete(Boolean cascadeDelete) {
        this.cascadeDelete = cascadeDelete;
    }

    public String getWideEntity() {
        return wideEntity;
    }

    public void setWideEntity(String wideEntity) {
        this.wideEntity = wideEntity;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public boolean isRemoteDirectly() {
        return remoteDirectly;
    }

    public void setRemoteDirectly(boolean remoteDirectly) {
        this.remoteDirectly = remoteDirectly;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * The json key is 'service'.
     */
    public void setService(String service) {
        // Writes the same field as setServiceName; there is no separate service field.
        this.serviceName = service;
    }

    public String getServicePath() {
        return servicePath;
    }

    public void setServicePath(String servicePath) {
        this.servicePath = servicePath;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public MetaService getServiceObject() {
        return serviceObject;
    }

    public void setServiceObject(MetaService serviceObject) {
        this.serviceObject = serviceObject;
    }

    public String getGenerates() {
        return generates;
    }

    public void setGenerates(String generates) {
        this.generates = generates;
    }

    public String getQueryView() {
        return queryView;
    }

    public void setQueryView(String queryView) {
        this.queryView = queryView;
    }

    public MetaBean getQueryFilter() {
        return queryFilter;
    }

    public void setQueryFilter(MetaBean queryFilter) {
        this.queryFilter = queryFilter;
    }

    public MetaEntityUI getUi() {
        return ui;
    }

    public void setUi(MetaEntityUI ui) {
        this.ui = ui;
    }

    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    public Map<String, Object> getXattrs() {
        return xattrs;
    }

    public void setXattrs(Map<String, Object> xattrs) {
        this.xattrs = xattrs;
    }

    public Map<String, String[]> getKeys() {
        return keys;
    }

    public void setKeys(Map<String, String[]> keys) {
        this.keys = keys;
    }

    public Map<String, MetaField> getFields() {
        return fields;
    }

    /**
     * Replaces the map wholesale. getField, getIdentity, getMetaField and the other field lookups
     * read whatever map is set here.
     */
    public void setFields(Map<String, MetaField> fields) {
        this.fields = fields;
    }

    public Map<String, MetaRelation> getRelations() {
        return relations;
    }

    /**
     * Replaces the map wholesale. getRelation, getTargetRelations and the relation searches read
     * whatever map is set here.
     */
    public void setRelations(Map<String, MetaRelation> relations) {
        this.relations = relations;
    }

    public Map<String, MetaQueryFilter> getFilters() {
        return filters;
    }

    public void setFilters(Map<String, MetaQueryFilter> filters) {
        this.filters = filters;
    }

    public MetaQueryFilterSet getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(MetaQueryFilterSet filterSet) {
        this.filterSet = filterSet;
    }

    public MetaRowSecurity getRowSecurity() {
        return rowSecurity;
    }

    /**
     * The source of getRowSecurityRules and the rule lookups; null means the entity has no rules.
     */
    public void setRowSecurity(MetaRowSecurity rowSecurity) {
        this.rowSecurity = rowSecurity;
    }

    public Map<String, MetaRowSecurity> getRowSecurities() {
        return rowSecurities;
    }

    public void setRowSecurities(Map<String, MetaRowSecurity> rowSecurities) {
        this.rowSecurities = rowSecurities;
    }

    public Map<String, MetaLogicalDelete> getLogicalDeletes() {
        return logicalDeletes;
    }

    public void setLogicalDeletes(Map<String, MetaLogicalDelete> logicalDeletes) {
        this.logicalDeletes = logicalDeletes;
    }

    public MetaMultiTenant getMultiTenant() {
        return multiTenant;
    }

    public void setMultiTenant(MetaMultiTenant multiTenant) {
        this.multiTenant = multiTenant;
    }

    public Map<String, List<MetaEntityOnEvent>> getOnEvents() {
        return onEvents;
    }

    public void setOnEvents(Map<String, List<MetaEntityOnEvent>> onEvents) {
        this.onEvents = onEvents;
    }

    public Map<String, MetaEntityCreate> getCreates() {
        return creates;
    }

    public void setCreates(Map<String, MetaEntityCreate> creates) {
        this.creates = creates;
    }

    public Map<String, MetaEntityUpdate> getUpdates() {
        return updates;
    }

    public void setUpdates(Map<String, MetaEntityUpdate> updates) {
        this.updates = updates;
    }

    public Map<String, MetaEntityDelete> getDeletes() {
        return deletes;
    }

    public void setDeletes(Map<String, MetaEntityDelete> deletes) {
        this.deletes = deletes;
    }

    public Map<String, MetaEntityFind> getFinds() {
        return finds;
    }

    public void setFinds(Map<String, MetaEntityFind> finds) {
        this.finds = finds;
    }

    public Map<String, MetaEntityQuery> getQueries() {
        return queries;
    }

    public void setQueries(Map<String, MetaEntityQuery> queries) {
        this.queries = queries;
    }

    public Map<String, MetaEntityGroupBy> getGroupBys() {
        return groupBys;
    }

    public void setGroupBys(Map<String, MetaEntityGroupBy> groupBys) {
        this.groupBys = groupBys;
    }

    public Map<String, MetaEntitySelect> getSelects() {
        return selects;
    }

    public void setSelects(Map<String, MetaEntitySelect> selects) {
        this.selects = selects;
    }

    public Map<String, MetaEntityOrderBy> getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(Map<String, MetaEntityOrderBy> orderBys) {
        this.orderBys = orderBys;
    }

    public Map<String, MetaEntityAggregates> getAggregates() {
        return aggregates;
    }

    public void setAggregates(Map<String, MetaEntityAggregates> aggregates) {
        this.aggregates = aggregates;
    }

    public QueryExprs getQueryExprs() {
        return queryExprs;
    }

    /**
     * applyExtension merges into the object set here rather than into a new one.
     */
    public void setQueryExprs(QueryExprs queryExprs) {
        this.queryExprs = queryExprs;
    }

    public MetaSecurity getSecurity() {
        return security;
    }

    public void setSecurity(MetaSecurity security) {
        this.security = security;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public boolean isGenFromDatabase() {
        return genFromDatabase;
    }

    public void setGenFromDatabase(boolean genFromDatabase) {
        this.genFromDatabase = genFromDatabase;
    }

    public Perms getUserPerms() {
        return userPerms;
    }

    /**
     * Stored as parsed. Perms.resolve returns a separate copy, so resolving does not change what
     * is held here.
     */
    public void setUserPerms(Perms userPerms) {
        this.userPerms = userPerms;
    }

    public Perms getClientPerms() {
        return clientPerms;
    }

    public void setClientPerms(Perms clientPerms) {
        this.clientPerms = clientPerms;
    }

    public List<Dep> getDeps() {
        return deps;
    }

    /**
     * Stored as given; an empty list and null are both kept as set.
     */
    public void setDeps(List<Dep> deps) {
        this.deps = deps;
    }

}
