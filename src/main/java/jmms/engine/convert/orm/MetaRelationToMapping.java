package jmms.engine.convert.orm;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaRelation;

import leap.orm.mapping.JoinFieldMappingBuilder;
import leap.orm.mapping.RelationMappingBuilder;
import leap.orm.mapping.RelationType;

/**
 * Converts a {@link MetaRelation} to a leap relation mapping. Leap completes the mapping later
 * (join fields of many-to-many relations, inverse relations and foreign keys).
 */
public class MetaRelationToMapping {

    public static RelationMappingBuilder convert(OrmConvertContext context, MetaEntity entity, MetaRelation relation) {
        RelationMappingBuilder rm = new RelationMappingBuilder();

        rm.setName(relation.getName());
        // The relation type's name must match a leap RelationType name, or valueOf throws
        // IllegalArgumentException.
        rm.setType(RelationType.valueOf(relation.getType().name()));
        rm.setTargetEntityName(relation.getTargetEntity());
        rm.setJoinEntityName(relation.getJoinEntity());
        rm.setInverseRelationName(relation.getInverseRelationName());
        // Passed as is, including null, unlike the relation property, where null means optional.
        rm.setOptional(relation.getOptional());
        rm.setLogical(relation.isLogical());

        if(relation.isEmbedded()) {
            rm.setEmbedded(true);
            rm.setEmbeddedFileName(relation.getEmbeddedFileName());
        }

        // Only many-to-one relations own their join fields: local field -> target id field.
        if(relation.isManyToOne() && null != relation.getJoinFields()) {
            for(MetaRelation.JoinField jf : relation.getJoinFields()) {
                JoinFieldMappingBuilder jfm = new JoinFieldMappingBuilder();
                jfm.setLocalFieldName(jf.local);
                jfm.setReferencedFieldName(jf.target);
                rm.addJoinField(jfm);
            }
        }

        return rm;
    }

    protected MetaRelationToMapping() {

    }
}
