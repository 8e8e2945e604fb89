package jmms.engine.crud;

import java.util.List;
import java.util.Map;

import jmms.core.model.MetaEntity;

import leap.web.api.orm.ModelExecutionContext;

public interface RedundancyHandler {

    /**
     * Fill in the non-existing redundancy fields with the join field values.
     */
    void preCreateRecord(ModelExecutionContext context, Map<String, Object> record, MetaEntity entity, Map<String, MetaEntity.LocalRedundancy> redundancies);

 	/**
     * Handles the foreign redundancy fields, update on joined fields.
     */
    void preUpdateProperties(ModelExecutionContext context, Object id, Map<String, Object> properties, MetaEntity entity,
                             Map<String, List<MetaEntity.ForeignRedundancy>> redundancies);
}
