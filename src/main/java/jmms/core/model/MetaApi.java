/*
 * Holds the whole meta model of one api: scalar settings and flags, and registries of entities,
 * models, operations, domains, formats, scopes and other meta objects filled through the add
 * methods. Most registries are case-insensitive maps keyed by the object's name, so adding a
 * second object of the same name replaces the first; scopes, permissions, sqls and http securities
 * keep exact keys in insertion order, and operations are a plain list. The nested $Entities
 * answers whether an entity name is enabled or disabled, by exact name or by '*' pattern. Beans
 * resolved for the api are collected by identity in resolvedBeans.
 */
package jmms.core.model;

import jmms.core.model.authz.MetaAuthorization;
import jmms.core.model.authz.MetaHttpSecurity;
import jmms.core.parser.GensParser;
import leap.core.security.SimpleSecurity;
import leap.lang.Strings;
import leap.lang.collection.WrappedCaseInsensitiveMap;
import leap.lang.exception.ObjectNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The root of the meta model of an api.
 */
public class MetaApi extends MetaObjNamed {

    /**
     * A field added to every entity it includes.
     */
    public static class GlobalField extends MetaField {

        /**
         * Entity names that select which entities the field goes into.
         */
        protected Set<String> includedEntities;
        /**
         * Entity names the field is kept out of.
         */
        protected Set<String> excludedEntities;

        public Set<String> getIncludedEntities() {
            return includedEntities;
        }

        public void setIncludedEntities(Set<String> includedEntities) {
            this.includedEntities = includedEntities;
        }

        public Set<String> getExcludedEntities() {
            return excludedEntities;
        }

        public void setExcludedEntities(Set<String> excludedEntities) {
            this.excludedEntities = excludedEntities;
        }
    }

    /**
     * Settings of all entities: enabled, disabled and internal entity names (names may contain the '*' wildcard)
     * and the default security.
     */
    public static class $Entities {

        protected Set<String>  enable;
        protected Set<String>  disable;
        protected Set<String>  internal;
        protected MetaSecurity security;

        public Set<String> getEnable() {
            return enable;
        }

        public void setEnable(Set<String> enable) {
            this.enable = enable;
        }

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

        public MetaSecurity getSecurity() {
            return security;
        }

        public void setSecurity(MetaSecurity security) {
            this.security = security;
        }

        /**
         * True only when enable lists the name itself, ignoring case: with enable {"user",
         * "sys_*"} it is true for "User" but false for "sys_log", which isEnabledByWildcard
         * accepts instead.
         */
        public boolean isEnabledExplicitly(String name) {
            return matches(enable, name, false);
        }

        public boolean isEnabledByWildcard(String name) {
            return matches(enable, name, true);
        }

        /**
         * Same split as the enable checks, applied to the disable set.
         */
        public boolean isDisabledExplicitly(String name) {
            return matches(disable, name, false);
        }

        public boolean isDisabledByWildcard(String name) {
            return matches(disable, name, true);
        }

        /**
         * Exact and wildcard checks are separate passes over the same set: with wildcard false
         * only entries without '*' are compared, ignoring case; with wildcard true only entries
         * containing '*' are tried as patterns. A null set gives false for both.
         */
        private static boolean matches(Set<String> names, String name, boolean wildcard) {
            if(null == names) {
                return false;
            }
            for(String s : names) {
                if(s.indexOf('*') < 0) {
                    if(!wildcard && s.equalsIgnoreCase(name)) {
                        return true;
                    }
                }else if(wildcard) {
                    // Quotes the literal parts and turns each '*' into ".*": "sys_*" becomes
                    // "\Qsys_\E.*\Q\E", which matches "SYS_USER" ignoring case but not
                    // "my_sys_user", because matches() needs the whole name to fit. The pattern is
                    // compiled again on every call.
                    String regex = "\\Q" + s.replace("*", "\\E.*\\Q") + "\\E";
                    if(Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(name).matches()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    protected String                          version;
    protected String                          basePath;
    protected String[]                        schemes;
    protected String                          generates;
    protected GensParser.Gens                 gens;
    protected Boolean                         genFromDatabase;
    protected String[]                        genIncludeTables;
    protected String[]                        genExcludeTables;
    protected MetaDataSource                  dataSource;
    protected String                          dataSourceName;
    protected Boolean                         migrateDatabase;
    protected Boolean                         createSchema;
    protected Boolean                         upgradeSchema;
    protected Boolean                         cascadeDelete;
    protected Boolean                         readOnly;
    protected Set<String>                     includedEntities;
    protected Set<String>                     excludedEntities;
    protected MetaMultiTenant                 multiTenant;
    /**
     * Insertion-ordered, and not final: setProtocols replaces the whole map, so after
     * setProtocols(null) callers of getProtocols get null.
     */
    protected Map<String, MetaApiProtocol>    protocols = new LinkedHashMap<>();
    protected $Entities                       $entities;
    protected MetaSecurity                    security;
    /**
     * Set separately through its setter; nothing here derives it from security.
     */
    protected SimpleSecurity[]                resolvedSecurities;
    protected MetaAuthorization               authorization;

    /**
     * Lookups ignore the case of the name; since entries are keyed by the entity's own name, the
     * declared spelling is the one kept in the value.
     */
    protected final Map<String, MetaEntity>         entities         = WrappedCaseInsensitiveMap.create();
    protected final Map<String, MetaModel>          models           = WrappedCaseInsensitiveMap.create();
    protected final List<MetaOperation>             operations       = new ArrayList<>();
    protected final Map<String, MetaDomain>         domains          = WrappedCaseInsensitiveMap.create();
    protected final Map<String, MetaFormat>         formats          = WrappedCaseInsensitiveMap.create();
    protected final Map<String, MetaOptionSet>      optionSets       = WrappedCaseInsensitiveMap.create();
    protected final Map<String, MetaInput>          inputs           = WrappedCaseInsensitiveMap.create();
    protected final Map<String, MetaMeaning>        meanings         = WrappedCaseInsensitiveMap.create();
    /**
     * A plain LinkedHashMap: keys must match exactly, including case, and iteration follows the
     * order of adding.
     */
    protected final Map<String, MetaScope>          scopes           = new LinkedHashMap<>();
    protected final Map<String, MetaPermission>     permissions      = new LinkedHashMap<>();
    protected final Map<String, MetaAccessMode>     accessModes      = WrappedCaseInsensitiveMap.create();
    protected final Map<String, MetaTag>            tags             = WrappedCaseInsensitiveMap.create();
    protected final Map<String, MetaService>        services         = WrappedCaseInsensitiveMap.create();
    protected final Map<String, MetaSql>            sqls             = new LinkedHashMap<>();
    protected final Map<String, MetaQueryFilterSet> filterSets       = WrappedCaseInsensitiveMap.create();
    protected final Map<String, MetaParameterSet>   parameterSets    = WrappedCaseInsensitiveMap.create();
    protected final Map<String, MetaResponseSet>    responseSets     = WrappedCaseInsensitiveMap.create();
    protected final Map<String, MetaMessageSet>     messageSets      = WrappedCaseInsensitiveMap.create();
    protected final Map<String, MetaHttpSecurity>   httpSecurities   = new LinkedHashMap<>();
    protected final Map<String, GlobalField>        globalFields     = WrappedCaseInsensitiveMap.create();
    protected final Map<String, MetaDataSource>     extraDataSources = WrappedCaseInsensitiveMap.create();
    /**
     * Identity-based, so two distinct beans that are equal() are both kept, while the same object
     * added twice is kept once.
     */
    protected final Set<Object>                     resolvedBeans    = Collections.newSetFromMap(new IdentityHashMap<>());

    public $Entities get$entities() {
        return $entities;
    }

    public void set$entities($Entities $entities) {
        this.$entities = $entities;
    }

    public Map<String, MetaEntity> getEntities() {
        // The live map; changes through it change the api's entities.
        return entities;
    }

    public MetaEntity getEntity(String name) {
        return entities.get(name);
    }

    /**
     * Unlike getEntity, which returns null for an unknown name, this throws
     * ObjectNotFoundException naming the entity.
     */
    public MetaEntity mustGetEntity(String name) {
        MetaEntity entity = entities.get(name);
        if(null == entity) {
            throw new ObjectNotFoundException("Entity '" + name + "' not found");
        }
        return entity;
    }

    public void addEntity(MetaEntity entity) {
        // Replaces any entity already registered under the same name, ignoring case; the entity's
        // name must be set before it is added, as it becomes the key.
        entities.put(entity.getName(), entity);
    }

    public Map<String, MetaModel> getModels() {
        return models;
    }

    public MetaModel getModel(String name) {
        return models.get(name);
    }

    public void addModel(MetaModel model) {
        models.put(model.getName(), model);
    }

    public List<MetaOperation> getOperations() {
        return operations;
    }

    /**
     * Returns the operation with the http method name (null matches an operation without method) and path, or null.
     */
    public MetaOperation getOperation(String method, String path) {
        // Linear scan in insertion order; as addOperation does not check for duplicates, the first
        // matching operation wins.
        for(MetaOperation op : operations) {
            String m = null == op.getMethod() ? null : op.getMethod().name();
            // The method is compared with the enum name ignoring case, so "get" finds a GET
            // operation; the path is compared exactly, so "/users" and "/users/" differ.
            if(Strings.equalsIgnoreCase(method, m) && Strings.equals(path, op.getPath())) {
                return op;
            }
        }
        return null;
    }

    public MetaOperation mustGetOperation(String method, String path) {
        MetaOperation op = getOperation(method, path);
        if(null == op) {
            throw new ObjectNotFoundException("Operation '" + method + " " + path + "' not found");
        }
        return op;
    }

    public void addOperation(MetaOperation op) {
        // No duplicate check: two operations with the same method and path can both be added.
        operations.add(op);
    }

    public void removeOperation(MetaOperation op) {
        // Removes the first element equal to op by equals(), and does nothing if it is absent.
        operations.remove(op);
    }

    public Map<String, MetaDomain> getDomains() {
        return domains;
    }

    public MetaDomain getDomain(String name) {
        return domains.get(name);
    }

    public Map<String, MetaFormat> getFormats() {
        return formats;
    }

    public MetaFormat getFormat(String name) {
        return formats.get(name);
    }

    public MetaOptionSet getOptionSet(String name) {
        return optionSets.get(name);
    }

    public void addOptionSet(MetaOptionSet optionSet) {
        optionSets.put(optionSet.getName(), optionSet);
    }

    public Map<String, MetaInput> getInputs() {
        return inputs;
    }

    public MetaInput getInput(String name) {
        return inputs.get(name);
    }

    public Map<String, MetaMeaning> getMeanings() {
        return meanings;
    }

    public Map<String, MetaScope> getScopes() {
        return scopes;
    }

    public void addScope(MetaScope scope) {
        // Keyed by the scope's name exactly; a later scope with the same name replaces the earlier
        // one but keeps its place in the order.
        scopes.put(scope.getName(), scope);
    }

    public Map<String, MetaPermission> getPermissions() {
        return permissions;
    }

    public void addPermission(MetaPermission permission) {
        // Same exact-key, insertion-ordered rule as scopes.
        permissions.put(permission.getName(), permission);
    }

    public Map<String, MetaAccessMode> getAccessModes() {
        return accessModes;
    }

    public void addAccessMode(MetaAccessMode accessMode) {
        // Case-insensitive key, so "Read" and "read" land in the same entry and the later one
        // wins.
        accessModes.put(accessMode.getName(), accessMode);
    }

    public Map<String, MetaTag> getTags() {
        return tags;
    }

    public void addTag(MetaTag tag) {
        tags.put(tag.getName(), tag);
    }

    public MetaService getService(String name) {
        return services.get(name);
    }

    public void addService(MetaService service) {
        // A second service whose name differs only in case replaces the first.
        services.put(service.getName(), service);
    }

    public Map<String, MetaSql> getSqls() {
        return sqls;
    }

    public void addFilterSet(MetaQueryFilterSet filterSet) {
        // Filter sets are only added here; the map has no getter in this class.
        filterSets.put(filterSet.getName(), filterSet);
    }

    public Map<String, MetaParameterSet> getParameterSets() {
        return parameterSets;
    }

    public Map<String, MetaResponseSet> getResponseSets() {
        return responseSets;
    }

    public void addParameterSet(MetaParameterSet parameterSet) {
        parameterSets.put(parameterSet.getName(), parameterSet);
    }

    public void addResponseSet(MetaResponseSet responseSet) {
        responseSets.put(responseSet.getName(), responseSet);
    }

    public Map<String, MetaMessageSet> getMessageSets() {
        return messageSets;
    }

    /**
     * Returns the message set of the locale name ('default', 'en', 'en-US', ...), or null.
     */
    public MetaMessageSet getMessageSet(String locale) {
        // Looked up ignoring case, so "en-us" finds a set added as "en-US"; no fallback to "en" or
        // "default" is made here.
        return messageSets.get(locale);
    }

    public void addMessageSet(MetaMessageSet messageSet) {
        // Keyed by locale rather than by name, so two message sets for the same locale leave only
        // the later one.
        messageSets.put(messageSet.getLocale(), messageSet);
    }

    public Map<String, MetaHttpSecurity> getHttpSecurities() {
        return httpSecurities;
    }

    public Map<String, GlobalField> getGlobalFields() {
        return globalFields;
    }

    public Map<String, MetaDataSource> getExtraDataSources() {
        return extraDataSources;
    }

    /**
     * Every bean resolved for this api (by identity).
     */
    public Set<Object> getResolvedBeans() {
        // The live identity set itself, so beans added through it are kept here too.
        return resolvedBeans;
    }

    public void addResolvedBean(Object bean) {
        resolvedBeans.add(bean);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String[] getSchemes() {
        return schemes;
    }

    public void setSchemes(String[] schemes) {
        this.schemes = schemes;
    }

    public String getGenerates() {
        return generates;
    }

    public void setGenerates(String generates) {
        this.generates = generates;
    }

    public GensParser.Gens getGens() {
        return gens;
    }

    public void setGens(GensParser.Gens gens) {
        this.gens = gens;
    }

    public Boolean getGenFromDatabase() {
        return genFromDatabase;
    }

    /**
     * Treats null as false; getGenFromDatabase keeps the null so callers can tell "not set" from
     * an explicit false.
     */
    public boolean isGenFromDatabase() {
        return Boolean.TRUE.equals(genFromDatabase);
    }

    public void setGenFromDatabase(Boolean genFromDatabase) {
        this.genFromDatabase = genFromDatabase;
    }

    public String[] getGenIncludeTables() {
        return genIncludeTables;
    }

    public void setGenIncludeTables(String[] genIncludeTables) {
        this.genIncludeTables = genIncludeTables;
    }

    public String[] getGenExcludeTables() {
        return genExcludeTables;
    }

    public void setGenExcludeTables(String[] genExcludeTables) {
        this.genExcludeTables = genExcludeTables;
    }

    public MetaDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(MetaDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public Boolean getMigrateDatabase() {
        return migrateDatabase;
    }

    /**
     * Null means false here, while getMigrateDatabase still returns null when unset.
     */
    public boolean isMigrateDatabase() {
        return Boolean.TRUE.equals(migrateDatabase);
    }

    public void setMigrateDatabase(Boolean migrateDatabase) {
        this.migrateDatabase = migrateDatabase;
    }

    public Boolean getCreateSchema() {
        return createSchema;
    }

    public void setCreateSchema(Boolean createSchema) {
        this.createSchema = createSchema;
    }

    public Boolean getUpgradeSchema() {
        return upgradeSchema;
    }

    /**
     * Null means false; getUpgradeSchema keeps the null.
     */
    public boolean isUpgradeSchema() {
        return Boolean.TRUE.equals(upgradeSchema);
    }

    public void setUpgradeSchema(Boolean upgradeSchema) {
        this.upgradeSchema = upgradeSchema;
    }

    public Boolean getCascadeDelete() {
        return cascadeDelete;
    }

    public void setCascadeDelete(Boolean cascadeDelete) {
        this.cascadeDelete = cascadeDelete;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    /**
     * Null means false; getReadOnly keeps the null.
     */
    public boolean isReadOnly() {
        return Boolean.TRUE.equals(readOnly);
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Set<String> getIncludedEntities() {
        return includedEntities;
    }

    public void setIncludedEntities(Set<String> includedEntities) {
        this.includedEntities = includedEntities;
    }

    public Set<String> getExcludedEntities() {
        return excludedEntities;
    }

    public void setExcludedEntities(Set<String> excludedEntities) {
        this.excludedEntities = excludedEntities;
    }

    public MetaMultiTenant getMultiTenant() {
        return multiTenant;
    }

    public void setMultiTenant(MetaMultiTenant multiTenant) {
        this.multiTenant = multiTenant;
    }

    public Map<String, MetaApiProtocol> getProtocols() {
        return protocols;
    }

    public void setProtocols(Map<String, MetaApiProtocol> protocols) {
        // The given map is stored as is, replacing the insertion-ordered default.
        this.protocols = protocols;
    }

    public MetaSecurity getSecurity() {
        return security;
    }

    public void setSecurity(MetaSecurity security) {
        this.security = security;
    }

    public SimpleSecurity[] getResolvedSecurities() {
        return resolvedSecurities;
    }

    public void setResolvedSecurities(SimpleSecurity[] resolvedSecurities) {
        // Stored as given; whatever array is passed is what getResolvedSecurities returns.
        this.resolvedSecurities = resolvedSecurities;
    }

    public MetaAuthorization getAuthorization() {
        return authorization;
    }

    public void setAuthorization(MetaAuthorization authorization) {
        this.authorization = authorization;
    }

}
