/*
 * Supplies field variable values for entities that may carry a meta column. Before calling the
 * subclass hook, it normalizes that column in the record to a MetaRecord by converting a Map,
 * reusing an existing MetaRecord, or creating an empty one, so subclasses can write side
 * information into it.
 */
package jmms.engine.variable;

import java.util.Map;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.model.MetaRecord;
import jmms.core.supports.FieldVariable;

import leap.lang.convert.Converts;
import leap.lang.params.Params;

public abstract class FieldVariableWithMeta implements FieldVariable {

    @Override
    public Object getValue(MetaEntity entity, MetaField field, Params record, boolean update) {
        if(entity.hasMetaField()) {
            String name = entity.getMetaField().getName();

            MetaRecord meta = null;

            Object current = record.get(name);
            if(current instanceof Map) {
                meta = Converts.convert(current, MetaRecord.class);
            }else if(current instanceof MetaRecord){
                meta = (MetaRecord)current;
            }else if(null != current) {
                // Any other non-null value is rejected rather than replaced, so an unexpected meta
                // value is never silently discarded.
                throw new IllegalStateException("Invalid meta field '" + name + "' : " + current);
            }

            if(null == meta) {
                meta = new MetaRecord();
                // A newly created record is stored back so that what the subclass writes into it
                // ends up in the record.
                record.set(name, meta);
            }
            return getValue(entity, field, record, update, meta);
        }else{
            return getValue(entity, field, record, update, null);
        }
    }

    protected abstract Object getValue(MetaEntity entity, MetaField field, Params record, boolean update, MetaRecord meta);
}
