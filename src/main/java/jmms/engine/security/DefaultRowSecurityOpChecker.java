/*
 * Authorizes named row-security operations on an entity, using the API captured at deployment to
 * build contexts. For each operation it picks the entity's first matching rule and attaches a
 * parent context when the parent entity also has an active rule. It resolves the top entity and
 * then asks the rule's handler to allow the operation on the parent row and on the row itself. The
 * call succeeds if either check passes, but a handler that finds a row and denies the op throws at
 * once.
 */
package jmms.engine.security;

import java.util.HashMap;
import java.util.Map;

import jmms.core.Api;
import jmms.core.ApiListener;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaRelation;
import jmms.core.model.MetaRowSecurityRule;
import jmms.engine.crud.TopEntityHandler;

import leap.core.annotation.Inject;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.orm.mapping.EntityMapping;
import leap.web.exception.BadRequestException;
import leap.web.exception.ForbiddenException;

public class DefaultRowSecurityOpChecker implements RowSecurityOpChecker, ApiListener {

    private static final Log log = LogFactory.get(DefaultRowSecurityOpChecker.class);

    @Inject
    protected SecurityMatcher    securityMatcher;

    @Inject
    protected TopEntityHandler   topEntityHandler;

    /**
     * Set in postDeployApi and read whenever contexts are built, so checks depend on deployment
     * having happened first.
     */
    protected Api api;

    @Override
    public void postDeployApi(Api api) {
        this.api = api;
    }

    /**
     * Entities with no enabled matching rule are not checked.
     */
    @Override
    public void checkRowSecurity(RowSecurityOp op, Map<String, Object> params) {
        RowSecurityContextImpl context = getRowSecurityContext(op);
        if(null == context) {
            return; //row security not defined for the row entity, ignore!
        }

        //resolve the top entity id
        topEntityHandler.resolveTopEntity(context);

        RowSecurityHandler handler = context.getHandler();
        boolean checked = false;

        if(null != context.getParentContext()) {

            // When a top entity id is known and the params lack the relation's local field, the
            // params are copied before adding it, so the caller's map is left unchanged and the
            // parent id expression can still see the id.
            if(null != context.getTopEntityId()) {
                MetaRelation relation = op.getEntity().getSingleToOneRelationForTargetId(context.getTopEntity());
                String refName = relation.getSingleLocalField();
                if(!params.containsKey(refName)) {

                    params = new HashMap<>(params);
                    params.put(refName, context.getTopEntityId());

                }
            }

            Object parentId = op.getParentIdExpr().getValue(params);
            if(null != parentId) {
                context.getParentContext().setChildContext(context);
                // True only when the parent row exists and allows the op; a parent row that denies
                // it makes the handler throw instead.
                checked = handler.checkEntityOperation(context.getParentContext(), parentId, op.getName());
            }
        }

        Object id = op.getIdExpr().getValue(params);
        if(null != id) {
            // A row that is not found or has no usable config is still allowed when the parent
            // check passed; a missing id is always a bad request.
            if(!handler.checkEntityOperation(context, id, op.getName()) && !checked) {
                throw new ForbiddenException("Row security op '" + op.getName() + "' denied of " + op.getEntity().getName() + "(" + id + ")");
            }
        }else {
            throw new BadRequestException("Id must be passed for row security operation " + op.getEntity().getName() + ":" + op.getName());
        }
    }

    /**
     * The parent context is attached only when the rule names a parent and that parent entity has
     * its own active rule.
     */
    protected RowSecurityContextImpl getRowSecurityContext(RowSecurityOp op) {
        MetaEntity entity = op.getEntity();

        EntityMapping entityMapping = api.getOrmContext().getMetadata().getEntityMapping(entity.getName());

        RowSecurityContextImpl current = getRowSecurityContext(entity, entityMapping);
        if(null != current && null != current.getRule().getResolvedParent()) {
            MetaRowSecurityRule.Parent parent = current.getRule().getResolvedParent();

            MetaEntity parentEntity = parent.getEntity();
            EntityMapping parentMapping = api.getOrmContext().getMetadata().getEntityMapping(parentEntity.getName());
            RowSecurityContextImpl parentContext = getRowSecurityContext(parentEntity,parentMapping);

            if(null != parentContext) {
                current.setParentContext(parentContext);
            }
        }

        return current;
    }

    /**
     * Returns null when the entity is null or none of its rules matches and is enabled.
     */
    protected RowSecurityContextImpl getRowSecurityContext(MetaEntity entity, EntityMapping em) {
        RowSecurityContextImpl rowSecurityContext = null;

        if(null != entity) {
            MetaRowSecurityRule rule = resolveRowSecurityRule(entity);
            if(null != rule) {
                RowSecurityEntity rowSecurityEntity = new SimpleRowSecurityEntity(entity, em);
                RowSecurityHandler handler = rule.getResolvedBean();
                rowSecurityContext = new RowSecurityContextImpl(api.getMeta(), api.getDao(), rowSecurityEntity, rule, handler);
            }
        }

        return rowSecurityContext;
    }

    /**
     * The first matching rule in the map's iteration order decides, and a disabled match returns
     * null without trying later rules.
     */
    protected MetaRowSecurityRule resolveRowSecurityRule(MetaEntity entity) {
        for(MetaRowSecurityRule rowSecurity : entity.getRowSecurityRules().values()) {
            if(matchRowSecurity(rowSecurity)) {
                if(!rowSecurity.isEnabled()) {
                    log.debug("The matched row security '{}' is disabled", rowSecurity.getName());
                    return null;
                }

                return rowSecurity;
            }
        }
        return null;
    }

    protected boolean matchRowSecurity(MetaRowSecurityRule rs) {
        return securityMatcher.match(rs);
    }

}
