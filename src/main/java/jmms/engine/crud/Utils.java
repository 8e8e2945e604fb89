/*
 * Static helpers that turn MetaEntity and MetaSecurity settings into route security. The read and
 * write helpers share one pattern: attach the entity to the route, set anonymous access from the
 * entity and then from a security target found by operation type or its group, and build one
 * SimpleSecurity each for user and client permissions. Scopes for those come from getWriteScope or
 * getReadScope, and every SimpleSecurity is mirrored as an MApiSecurityReq tagged "user" or
 * "client" and stored as a route extension. withPerms does the same from an explicit MetaSecurity,
 * and ensureGetSingleKey guards relation operations that need exactly one key field.
 */
package jmms.engine.crud;

import java.util.ArrayList;
import java.util.List;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaSecurity;
import jmms.core.model.MetaSecurityTarget;

import leap.core.security.SimpleSecurity;
import leap.orm.mapping.EntityMapping;
import leap.orm.mapping.FieldMapping;
import leap.web.api.meta.model.MApiSecurityReq;
import leap.web.api.restd.RestdModel;
import leap.web.route.RouteBuilder;

class Utils {

    /**
     * Throws IllegalStateException for entities with no key or a composite key; with two key
     * fields, for example, length is 2 and the check fails.
     */
    static FieldMapping ensureGetSingleKey(EntityMapping em) {
        FieldMapping[] fms = em.getKeyFieldMappings();
        if (fms.length != 1) {
            throw new IllegalStateException("Relation operations supports single id field only, check entity '"
                    + em.getEntityName() + "'");
        }
        return fms[0];
    }

    /**
     * Models without a MetaEntity attribute are left untouched; type is an operation name such as
     * "Update".
     */
    static void withPermsForWrite(RestdModel model, RouteBuilder route, String type) {
        MetaEntity entity = (MetaEntity) model.getAttribute(MetaEntity.class.getName());
        if (null == entity) {
            return;
        }

        route.setExtension(entity);

        // The entity flag is the baseline; a target named after the type, or else the "write"
        // group target, overrides it only when it sets anonymous explicitly.
        route.setAllowAnonymous(entity.getAnonymous());
        MetaSecurityTarget target = getOperation(entity, type, "write");
        if (null != target && null != target.getAnonymous()) {
            route.setAllowAnonymous(target.getAnonymous());
        }

        // secs are enforced on the route, while seqs carry the same requirements as API metadata.
        List<SimpleSecurity> secs = new ArrayList<>();
        List<MApiSecurityReq> seqs = new ArrayList<>();

        if (null != entity.getUserPerms()) {
            SimpleSecurity.Builder sec = new SimpleSecurity.Builder();
            sec.setUserRequired(true);
            sec.setPermissions(getWriteScope(entity, entity.getUserPerms(), type));

            secs.add(sec.build());
            seqs.add(new MApiSecurityReq("user", sec.getPermissions()));
        }

        if (null != entity.getClientPerms()) {
            SimpleSecurity.Builder sec = new SimpleSecurity.Builder();
            sec.setClientRequired(true);
            sec.setPermissions(getWriteScope(entity, entity.getClientPerms(), type));

            secs.add(sec.build());
            seqs.add(new MApiSecurityReq("client", sec.getPermissions()));
        }

        // Securities are replaced only when the entity declares user or client perms; otherwise
        // the route keeps what it had.
        if (!secs.isEmpty()) {
            route.setSecurities(secs.toArray(new SimpleSecurity[0]));
        }

        if (!seqs.isEmpty()) {
            route.setExtension(MApiSecurityReq[].class, seqs.toArray(new MApiSecurityReq[0]));
        }
    }

    /**
     * Precedence: scopes on a target named after the type, then the type-specific scope in perms
     * for Create, Update or Delete, then "write" target scopes, then the general write scope. For
     * "Update" with no Update target scopes, perms.getUpdateScope() is returned even if a "write"
     * target defines scopes.
     */
    private static String[] getWriteScope(MetaEntity entity, MetaEntity.Perms perms, String type) {
        MetaSecurityTarget target = getOperation(entity, type, null);
        if (null != target && null != target.getScopes()) {
            return target.getScopes();
        }

        if (type.equalsIgnoreCase("Create")) {
            return perms.getCreateScope();
        }

        if (type.equalsIgnoreCase("Update")) {
            return perms.getUpdateScope();
        }

        if (type.equalsIgnoreCase("Delete")) {
            return perms.getDeleteScope();
        }

        target = getOperation(entity, "write", null);
        if (null != target && null != target.getScopes()) {
            return target.getScopes();
        }
        return perms.getWriteScope();
    }

    /**
     * Mirror of withPermsForWrite using the "read" group and getReadScope.
     */
    static void withPermsForRead(RestdModel model, RouteBuilder route, String type) {
        MetaEntity entity = (MetaEntity) model.getAttribute(MetaEntity.class.getName());
        if (null == entity) {
            return;
        }

        route.setExtension(entity);

        route.setAllowAnonymous(entity.getAnonymous());
        MetaSecurityTarget target = getOperation(entity, type, "read");
        if (null != target && null != target.getAnonymous()) {
            route.setAllowAnonymous(target.getAnonymous());
        }

        List<SimpleSecurity> secs = new ArrayList<>();
        List<MApiSecurityReq> seqs = new ArrayList<>();

        if (null != entity.getUserPerms()) {
            SimpleSecurity.Builder sec = new SimpleSecurity.Builder();
            sec.setUserRequired(true);
            sec.setPermissions(getReadScope(entity, entity.getUserPerms(), type));

            secs.add(sec.build());
            seqs.add(new MApiSecurityReq("user", sec.getPermissions()));
        }

        if (null != entity.getClientPerms()) {
            SimpleSecurity.Builder sec = new SimpleSecurity.Builder();
            sec.setClientRequired(true);
            sec.setPermissions(getReadScope(entity, entity.getClientPerms(), type));

            secs.add(sec.build());
            seqs.add(new MApiSecurityReq("client", sec.getPermissions()));
        }

        if (!secs.isEmpty()) {
            route.setSecurities(secs.toArray(new SimpleSecurity[0]));
        }

        if (!seqs.isEmpty()) {
            route.setExtension(MApiSecurityReq[].class, seqs.toArray(new MApiSecurityReq[0]));
        }
    }

    /**
     * Unlike the entity helpers, this neither attaches the entity nor changes anonymous access,
     * and it takes scopes straight from the security object.
     */
    static void withPerms(RouteBuilder route, MetaSecurity security) {
        if (null == security) {
            return;
        }

        List<SimpleSecurity> secs = new ArrayList<>();
        List<MApiSecurityReq> seqs = new ArrayList<>();

        // A user entry is built only when getUser() is non-null; its scopes come from
        // getUserScopes().
        if (null != security.getUser()) {
            SimpleSecurity.Builder sec = new SimpleSecurity.Builder();
            sec.setUserRequired(true);
            sec.setPermissions(security.getUserScopes());

            secs.add(sec.build());
            seqs.add(new MApiSecurityReq("user", sec.getPermissions()));
        }

        if (null != security.getClient()) {
            SimpleSecurity.Builder sec = new SimpleSecurity.Builder();
            sec.setClientRequired(true);
            sec.setPermissions(security.getClientScopes());

            secs.add(sec.build());
            seqs.add(new MApiSecurityReq("client", sec.getPermissions()));
        }

        if (!secs.isEmpty()) {
            route.setSecurities(secs.toArray(new SimpleSecurity[0]));
        }

        if (!seqs.isEmpty()) {
            route.setExtension(MApiSecurityReq[].class, seqs.toArray(new MApiSecurityReq[0]));
        }
    }

    /**
     * Returns null when the entity has no security; the group name is tried only when no target
     * exists under opName, and a null group disables that fallback.
     */
    private static MetaSecurityTarget getOperation(MetaEntity entity, String opName, String opGroup) {
        MetaSecurity security = entity.getSecurity();
        if (null == security) {
            return null;
        }

        MetaSecurityTarget target = security.getOperation(opName);
        if (null == target && null != opGroup) {
            target = security.getOperation(opGroup);
        }

        return target;
    }

    /**
     * Precedence: type target scopes, then the Find or Query scope in perms, then "read" target
     * scopes, then the general read scope.
     */
    private static String[] getReadScope(MetaEntity entity, MetaEntity.Perms perms, String type) {
        MetaSecurityTarget target = getOperation(entity, type, null);
        if (null != target && null != target.getScopes()) {
            return target.getScopes();
        }

        if (type.equalsIgnoreCase("Find")) {
            return perms.getFindScope();
        }

        if (type.equalsIgnoreCase("Query")) {
            return perms.getQueryScope();
        }

        target = getOperation(entity, "read", null);
        if (null != target && null != target.getScopes()) {
            return target.getScopes();
        }

        return perms.getReadScope();
    }

}
