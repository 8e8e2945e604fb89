/*
 * Plain holder for the row-security settings of a named custom operation. It keeps the entity
 * name, the id and parent-id expressions as unparsed strings, and an untyped slot for the resolved
 * form.
 */
package jmms.core.model;

/**
 * Declares a custom operation checked by row security: the entity, and EL expressions of the row id and parent id.
 */
public class MetaRowSecurityOp {

    protected String name;
    protected String entityName;
    protected String idExpr;
    protected String parentIdExpr;
    /**
     * Typed as Object, so callers must cast it to whatever type was stored. It is null until
     * something calls the setter, and nothing here derives it from the expressions.
     */
    protected Object resolvedRowSecurityOp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getIdExpr() {
        return idExpr;
    }

    public void setIdExpr(String idExpr) {
        this.idExpr = idExpr;
    }

    public String getParentIdExpr() {
        return parentIdExpr;
    }

    public void setParentIdExpr(String parentIdExpr) {
        this.parentIdExpr = parentIdExpr;
    }

    public Object getResolvedRowSecurityOp() {
        return resolvedRowSecurityOp;
    }

    public void setResolvedRowSecurityOp(Object resolvedRowSecurityOp) {
        this.resolvedRowSecurityOp = resolvedRowSecurityOp;
    }
}
