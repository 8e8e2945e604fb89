/*
 * Turns a row security rule's configuration into a resolved query, filter, per-role operation sets
 * and flags for the users role, and returns one shared handler. createBean writes every result
 * into the rule's resolved config object through its setters. A rule with a parent first inherits
 * anything it lacks from the parent: query and filter with alias t rewritten to tp, the roles, and
 * the role field. Then the resolved query and an exists-based filter are built, and operation
 * groups are expanded for each role. Last, an ownership condition on the role field is ORed into
 * the filter. The handler is created once in init, so all per-rule state lives in the config.
 */
package jmms.engine.security;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.model.MetaRole;
import jmms.core.model.MetaRowSecurityRule;
import jmms.core.model.MetaUtils;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.core.validation.BeanValidator;
import leap.lang.New;
import leap.lang.Strings;
import leap.lang.annotation.Init;
import leap.lang.collection.WrappedCaseInsensitiveMap;

public class DefaultRowSecurityProvider implements RowSecurityProvider {

    /**
     * Names treated as operation groups; they are never added to the full operation set.
     */
    private static final Set<String> OP_GROUP_NAMES = New.hashSet("*", "all", "write");

    @Inject
    protected BeanValidator  validator;

    @Inject
    protected BeanFactory    factory;

    protected DefaultRowSecurityHandler handler;

    @Init
    protected void init() {
        // The same injected handler instance is returned by createBean for every entity and rule.
        handler = factory.inject(new DefaultRowSecurityHandler());
    }

    @Override
    public Class<?> getConfigurationClass() {
        return DefaultRowSecurityConfig.class;
    }

    @Override
    public RowSecurityHandler createBean(MetaApi api, MetaEntity entity, MetaRowSecurityRule rowSecurity) {

        DefaultRowSecurityConfig config = (DefaultRowSecurityConfig)rowSecurity.getResolvedConfig();

        // By parent
        MetaRowSecurityRule.Parent parent = rowSecurity.getResolvedParent();
        if(null != parent) {
            // A child rule with no settings of its own is marked none but still goes through all
            // the inheritance steps below.
            if(config.isAllEmpty()) {
                //标记none
                config.setResolvedNone(true);
            }

            config.setResolvedByParent(true);
            config.setParentEntity(parent.getEntity());
            config.setRelation(parent.getLocalRelation());

            DefaultRowSecurityConfig parentConfig = (DefaultRowSecurityConfig)parent.getSecurity().getResolvedConfig();

            //Query
            if(Strings.isEmpty(config.getQuery()) && !Strings.isEmpty(parentConfig.getQuery())) {
                String query = parentConfig.getQuery();
                // Case-insensitive and bounded at a word start, so "t.owner = 1 and T.x = 2"
                // becomes "tp.owner = 1 and tp.x = 2" while "at.x" is left alone; this applies
                // only when the child has no query.
                query = query.replaceAll("(?i)\\bt\\.", "tp."); //t to tp
                config.setQuery(query);
            }

            //Filter
            if(Strings.isEmpty(config.getFilter()) && !Strings.isEmpty(parentConfig.getFilter())) {
                String filter = parentConfig.getFilter();
                filter = filter.replaceAll("(?i)\\bt\\.", "tp."); //t to tp
                config.setFilter(filter);
            }

            //Roles
            Map<String,MetaRole> allRoles = WrappedCaseInsensitiveMap.create(parentConfig.getRoles());
            allRoles.putAll(config.getRoles());
            config.setResolvedAllRoles(allRoles);

            //Created By
            if(null == config.getRoleField() && null != parentConfig.getRoleField()) {
                // The parent's role field is inherited only when this entity has a field of that
                // name; the name is taken from the entity's own field.
                MetaField field = entity.getField(parentConfig.getRoleField().getName());
                if(null != field) {
                    DefaultRowSecurityConfig.RoleField roleField = new DefaultRowSecurityConfig.RoleField();
                    roleField.setRole(parentConfig.getRoleField().getRole());
                    roleField.setName(field.getName());
                    config.setRoleField(roleField);
                }
            }

            // After inheritance, a rule under a parent needs at least a role field, a query or a
            // filter.
            if(null == config.getRoleField() && Strings.isEmpty(config.getQuery()) && Strings.isEmpty(config.getFilter())) {
                throw new IllegalStateException("Parent row security's query or filter must be configured");
            }

        }else{
            config.setResolvedAllRoles(WrappedCaseInsensitiveMap.create(config.getRoles()));
        }

        //resolve configuration
        String query = Strings.trimToNull(config.getQuery());

        if(null != query) {
            // The trimmed query is wrapped and followed by the __roles__ token; without a query
            // the fixed '*' __ops__ text is used.
            config.setResolvedQuery("(" + query + ") __roles__");
        }else{
            config.setResolvedQuery("'*' __ops__");
        }

        //Filter
        String filter = Strings.trimToNull(config.getFilter());

        // With no filter, one is derived from the query: "select a, b from x where y" becomes
        // "exists (select 1 from x where y)". If the query does not start with select, or has no
        // later from, the whole query is wrapped in exists as it is.
        if(Strings.isEmpty(filter) && !Strings.isEmpty(query)) {
            int selectIndex = Strings.indexOfIgnoreCase(query, "select");
            int fromIndex   = Strings.indexOfIgnoreCase(query, "from");
            if(selectIndex == 0 && fromIndex > selectIndex) {
                filter = query.substring(0, "select".length()) + " 1 " + query.substring(fromIndex);
            }else{
                filter = query;
            }

            filter = "exists (" + filter + ")";
        }

        String desc = "rowSecurity[" + rowSecurity.getName() + "]";

        //Resolve the all operations
        Set<String> allOps = new LinkedHashSet<>(DefaultRowSecurityConfig.ALL_OPS);
        if(null != config.getOps()) {
            allOps.addAll(config.getOps());
        }

        if(null != config.getResolvedAllRoles()) {
            config.getResolvedAllRoles().values().forEach(r -> {
                for(String op : r.getOperations()) {
                    if(!OP_GROUP_NAMES.contains(op) && !allOps.contains(op) && !op.startsWith("-")) {
                        allOps.add(op);
                    }
                }
            });
        }

        //Resolve all roles
        Map<String,String[]> opGroups = new HashMap<>();
        // "*" expands to every operation gathered above and "write" to create and update;
        // MetaUtils.resolveOps applies these groups to each role's operations.
        opGroups.put("*", allOps.toArray(new String[0]));
        opGroups.put("write", new String[]{"create", "update"});

        config.getResolvedAllRoles().values().forEach(r -> {
            Set<String> resolvedOps = MetaUtils.resolveOps(r.getOperations(), opGroups, false);
            DefaultRowSecurityConfig.RoleOps resolvedRole = new DefaultRowSecurityConfig.RoleOps(resolvedOps);

            config.addResolvedRoleOps(r.getName(), resolvedRole);

            // The users role, in any case, sets flags: read grants both find and query, otherwise
            // each is granted on its own, so ops {"find"} sets only usersCanFind.
            if("users".equalsIgnoreCase(r.getName())) {
                config.setUsersRoleExists(true);
                if(resolvedOps.contains("read")) {
                    config.setUsersCanFind(true);
                    config.setUsersCanQuery(true);
                }else{
                    if(resolvedOps.contains("find")) {
                        config.setUsersCanFind(true);
                    }
                    if(resolvedOps.contains("query")) {
                        config.setUsersCanQuery(true);
                    }
                }
            }
        });

        config.setResolvedAllOps(allOps);

        //Append Where
        if(null != config.getRoleField()) {
            // The role field is validated and checked against the entity and the resolved roles
            // before it is put into the filter.
            validator.validate(desc + ".roleField", config.getRoleField());
            processCreatedBy(entity, config, config.getRoleField());

            if(Strings.isEmpty(filter)) {
                // With role field createdBy and a derived filter F, the result is "(t.createdBy =
                // #{env.user.id} or (F))"; with no filter only the equality is kept.
                filter = "t." + config.getRoleField().getName() + " = #{env.user.id}";
            }else{
                filter = "(t." + config.getRoleField().getName() + " = #{env.user.id} or ("+filter+"))";
            }
        }

        //resolve
        config.setResolvedFilter(filter);

        // Validation runs after every resolved value has been set.
        validator.validate(desc, config);

        return handler;
    }

    /**
     * Fails when the entity lacks the role field or config.getResolvedRole finds nothing for its
     * role; createBean calls this only after the role operations have been added.
     */
    protected void processCreatedBy(MetaEntity entity, DefaultRowSecurityConfig config, DefaultRowSecurityConfig.RoleField roleField) {
        MetaField field = entity.getField(roleField.getName());
        if(null == field) {
            throw new IllegalStateException("The role field '" + roleField.getName() + "' not exists at entity '" + entity.getName() + "'");
        }

        if(null == config.getResolvedRole(roleField.getRole())) {
            throw new IllegalStateException("The createdBy role '" + roleField.getRole() + "' not exists");
        }
    }
}
