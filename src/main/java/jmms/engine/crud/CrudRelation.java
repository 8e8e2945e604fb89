/*
 * Describes one relation route of a REST model: the relation's metadata and ORM mapping on the
 * owning entity, the inverse model's entity and mapping, and the field that joins them. The
 * constructor resolves all of these once into final fields, and the getters only return them. The
 * join field's name also becomes the path variable in the relation's full path.
 */
package jmms.engine.crud;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaRelation;

import leap.orm.mapping.EntityMapping;
import leap.orm.mapping.FieldMapping;
import leap.orm.mapping.RelationMapping;
import leap.web.api.restd.RestdModel;

public final class CrudRelation {

    private final MetaRelation   me;
    private final String         name;
    private final String         path;
    private final String         fullPath;
    private final RestdModel     model;
    private final MetaEntity     entity;
    private final EntityMapping  entityMapping;
    private final RelationMapping mapping;

    private final RestdModel     inverseModel;
    private final MetaEntity     inverseEntity;
    private final EntityMapping  inverseEntityMapping;
    private final MetaRelation   inverseRelation;
    private final RelationMapping inverseMapping;

    private final FieldMapping   joinField;

    /**
     * For a non-embedded relation, the inverse relation and mapping are looked up by their inverse
     * names. A one-to-many relation joins on the inverse entity's single local field, while other
     * kinds and embedded relations join on the owning entity's single key. Example: modelPath
     * /users, relation roles and key field id give fullPath /users/{id}/roles.
     */
    public CrudRelation(MetaRelation relation, RestdModel model, MetaEntity entity, RestdModel inverseModel, String modelPath) {
        this.me = relation;
        this.name = relation.getName();
        this.path = name;
        this.model = model;
        this.entity = entity;
        this.entityMapping = model.getEntityMapping();
        this.mapping = entityMapping.getRelationMapping(name);

        this.inverseModel = inverseModel;
        // The inverse model carries its MetaEntity as an attribute keyed by the MetaEntity class
        // name.
        this.inverseEntity = (MetaEntity)inverseModel.getAttribute(MetaEntity.class.getName());
        this.inverseEntityMapping = inverseModel.getEntityMapping();

        if(!isEmbedded()) {
            this.inverseRelation = inverseEntity.getRelation(me.getInverseRelationName());
            this.inverseMapping = inverseEntityMapping.getRelationMapping(mapping.getInverseRelationName());

            if(isOneToMany()) {
                joinField = inverseEntityMapping.getFieldMapping(inverseRelation.getSingleLocalField());
            }else{
                joinField = Utils.ensureGetSingleKey(entityMapping);
            }
        } else {
            // Embedded relations have no inverse side, so both inverse fields stay null.
            inverseRelation = null;
            inverseMapping = null;
            joinField = Utils.ensureGetSingleKey(entityMapping);
        }

        this.fullPath = modelPath + "/{" + joinField.getFieldName() + "}/" + path;
    }

    public String getName() {
        return name;
    }

    public MetaRelation me() {
        return me;
    }

    public boolean isManyToOne() {
        return me.isManyToOne();
    }

    public boolean isManyToMany() {
        return me.isManyToMany();
    }

    public boolean isOneToMany() {
        return me.isOneToMany();
    }

    public boolean isEmbedded() {
        return me.isEmbedded();
    }

    public RestdModel getModel() {
        return model;
    }

    public MetaEntity getEntity() {
        return entity;
    }

    public EntityMapping getEntityMapping() {
        return entityMapping;
    }

    public RelationMapping getMapping() {
        return mapping;
    }

    public String getPath() {
        return path;
    }

    public String getFullPath() {
        return fullPath;
    }

    public RestdModel getInverseModel() {
        return inverseModel;
    }

    public MetaEntity getInverseEntity() {
        return inverseEntity;
    }

    public EntityMapping getInverseEntityMapping() {
        return inverseEntityMapping;
    }

    public MetaRelation getInverseRelation() {
        return inverseRelation;
    }

    public RelationMapping getInverseMapping() {
        return inverseMapping;
    }

    public FieldMapping getJoinField() {
        return joinField;
    }

    /**
     * Null-safe accessor; CrudContextImpl uses it to read the parent id from the action params.
     */
    public String getJoinFieldName() {
	return null == joinField ? null : joinField.getFieldName();
    }
}
