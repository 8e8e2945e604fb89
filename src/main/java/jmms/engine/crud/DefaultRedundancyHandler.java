/*
 * Keeps copied field values in sync between entities during CRUD calls. Before a create, each
 * local redundant field that is missing is filled by looking up the joined record through its join
 * fields and copying one field from it. Those lookups are cached per join relation for the call.
 * Before an update, each changed field that other entities copy gets a non-transactional
 * pre-update listener, registered in the entity mapping context, that writes the new value into
 * the matching rows of each copying entity.
 */
package jmms.engine.crud;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.model.MetaRelation;
import jmms.engine.convert.ExprConverter;

import leap.core.annotation.Inject;
import leap.core.value.Record;
import leap.lang.New;
import leap.lang.Strings;
import leap.lang.expression.Expression;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.orm.dao.Dao;
import leap.orm.event.EntityListeners;
import leap.orm.event.PreUpdateListener;
import leap.orm.mapping.EntityMapping;
import leap.web.api.orm.ModelExecutionContext;

public class DefaultRedundancyHandler implements RedundancyHandler {

    private static final Log log = LogFactory.get(DefaultRedundancyHandler.class);

    @Inject private ExprConverter exprConverter;

    @Override
    public void preCreateRecord(ModelExecutionContext context, Map<String, Object> record, MetaEntity entity, Map<String, MetaEntity.LocalRedundancy> redundancies) {
        Dao dao = context.getDao();

        // Joined records already fetched during this call, keyed by join relation. A null value
        // records a lookup that found nothing, so that lookup is not run again.
        final Map<MetaRelation, Record> records = new HashMap<>();

        //fill redundant fields.
        redundancies.values().forEach(r->{

            String name = r.getField().getName();

            //not required and exists but null value.
            if(!r.getField().isRequired() && record.keySet().contains(name) && null == record.get(name)){
                return;
            }

            // Only fields that are absent, or null on a required field, are filled. A value the
            // caller supplied is kept.
            if(null == record.get(name)){

                boolean shouldHandle = false;
                Map<String, Object> ref = new HashMap<>();

                // Builds the lookup criteria, where each local join field's value is stored under
                // the joined entity's field name. For example, a local deptId=5 joined to id gives
                // {id: 5}.
                for(Map.Entry<MetaField, MetaField> joinField : r.getJoinFields().entrySet()){
                    String joinFieldName = joinField.getKey().getName();
                    Object v = record.get(joinFieldName);
                    if(null != v){
                        shouldHandle = true;
                    }else{
                        // A missing join value falls back to the field's default, then to its
                        // configured value. Text that converts to an expression is evaluated now,
                        // and any other text is used as is.
                        String joinValue = entity.getField(joinFieldName).getDefaults();

                        if(Strings.isEmpty(joinValue)){
                            joinValue = entity.getField(joinFieldName).getValue();
                        }

                        if(!Strings.isEmpty(joinValue)) {

                            Expression expr = exprConverter.convertToExpr(joinValue);
                            if (null != expr) {
                                v = expr.getValue();
                            }else{
                                v = joinValue;
                            }
                            shouldHandle = true;
                        }
                    }
                    // Join fields with no value are still added to the criteria, as null.
                    ref.put(joinField.getValue().getName(), v);
                }

                // No lookup runs unless at least one join field had a value.
                if(shouldHandle) {

                    String fromField = r.getFromField().getName();

                    //Attempts fetching the joined record from cache.
                    Record from = records.get(r.getJoinRelation());
                    if(null == from) {

                        // A cached null means the joined record was already looked for and not
                        // found, so this field is left unfilled.
                        if(records.containsKey(r.getJoinRelation())) {
                            return;//attempts fetching but returns null.
                        }

                        from = dao.createCriteriaQuery(r.getFromEntity().getName())
                                .where(ref)
                                .firstOrNull();

                        records.put(r.getJoinRelation(), from);
                    }

                    if(null != from){
                        Object v = from.get(fromField);
                        log.debug("Set redundant field '{}' to '{}'", name, v);
                        record.put(name, v);
                    }
                }
            }
        });

    }

    @Override
    public void preUpdateProperties(ModelExecutionContext context, Object id, Map<String, Object> properties,
                                    MetaEntity entity, Map<String, List<MetaEntity.ForeignRedundancy>> redundancies) {

        Set<String> updates = new LinkedHashSet<>(1);
        // Keeps only the updated properties that some other entity copies.
        redundancies.forEach((name,list) -> {
            if(properties.containsKey(name)) {
                updates.add(name);
            }
        });

        if(updates.isEmpty()){
            return;
        }

        Dao dao = context.getDao();
        Record record = dao.findOrNull(context.getEntityMapping(), id);
        if(null == record){
            return;
        }

        //modify only changed properties.
        for(String name : new HashSet<>(updates)){
            if(Objects.equals(properties.get(name), record.get(name))){
                updates.remove(name);
            }
        }

        if(updates.isEmpty()){
            return;
        }

        EntityMapping.addContextListeners(new EntityListeners() {
            @Override
            public PreUpdateListener[] getNoTransPreUpdateListeners() {
                // Runs later, before the update itself. Its join values come from the record
                // loaded above, which holds the values from before this update.
                return new PreUpdateListener[] {(e)->{
                    for(String name : updates) {
                        Object value = properties.get(name);
                        List<MetaEntity.ForeignRedundancy> frs = redundancies.get(name);
                        for (MetaEntity.ForeignRedundancy fr : frs) {
                            Map<String, Object> fields = new LinkedHashMap<>();
                            for (Map.Entry<MetaField, MetaField> jf : fr.getJoinFields().entrySet()) {
                                fields.put(jf.getKey().getName(), record.get(jf.getValue().getName()));
                            }
                            dao.createCriteriaQuery(fr.getToEntity().getName())
                                    .where(fields)
                                    .update(New.hashMap(fr.getToField().getName(), value));
                        }
                    }
                }};
            }
        });

    }

}
