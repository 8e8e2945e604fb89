package jmms.core.model;

import java.util.Map;

/**
 * The 'ui' part of an entity: ui scopes and field and relation overrides.
 */
public class MetaEntityUI {

    /**
     * All three are null until set, so readers must handle absent scopes, fields and relations.
     */
    protected String[]                  scopes;
    protected Map<String, MetaField>    fields;
    protected Map<String, MetaRelation> relations;

    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    public Map<String, MetaField> getFields() {
        return fields;
    }

    public void setFields(Map<String, MetaField> fields) {
        this.fields = fields;
    }

    public Map<String, MetaRelation> getRelations() {
        return relations;
    }

    public void setRelations(Map<String, MetaRelation> relations) {
        this.relations = relations;
    }

    /**
     * Called when the entity has been completely processed.
     */
    public void complete(MetaApi api, MetaEntity entity) {

    }
}
