package jmms.engine.convert.orm;

import jmms.core.model.MetaEntity;

import leap.orm.OrmContext;
import leap.orm.mapping.EntityMappingBuilder;

/**
 * The state of one conversion of meta entities to orm mappings.
 */
public interface OrmConvertContext {

    /**
     * The context the mappings are built for; its name and orm config are read during conversion.
     */
    OrmContext getOrmContext();

    /**
     * Records that the entity was merged into an existing (class) mapping.
     */
    void addEntityMerge(MetaEntity entity, EntityMappingBuilder mapping);
}
