/*
 * Generates a new Snowflake-style numeric id each time a value is requested, ignoring the entity,
 * record and update flag, and marks fields that use it as bigint.
 */
package jmms.engine.variable;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.supports.FieldVariable;
import jmms.engine.util.SnowflakeKey;

import leap.core.variable.Variable;
import leap.lang.params.Params;

/***
 * 雪花算法
 */
public class SnowflakeIDVariable implements Variable, FieldVariable {

    /**
     * Forces the field type to bigint to hold the generated numeric id.
     */
    public void configure(MetaField field) {
        field.setType("bigint");
    }

    @Override
    public Object getValue(MetaEntity entity, MetaField field, Params record, boolean update) {
        return getValue();
    }

    public Object getValue() {
        SnowflakeKey snowflakeKey = new SnowflakeKey();
        return snowflakeKey.nextId();
    }

}
