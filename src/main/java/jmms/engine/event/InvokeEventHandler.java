/*
 * Runs entity events through a configured bean method, building its arguments by parameter type
 * and name. Parameters written as Java objects get converted copies of the record data. After the
 * call, the values of those copies are written back into the original records, so changes the
 * method makes reach the entity. The batch form does the same per element of a List parameter and
 * pairs converted elements with their rows by position.
 */
package jmms.engine.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jmms.core.model.MetaEntity;
import jmms.engine.comm.InvokeHandlerBase;

import leap.lang.Out;
import leap.lang.TypeInfo;
import leap.lang.convert.Converts;
import leap.lang.value.SimpleEntry;
import leap.orm.event.EntityEvent;
import leap.orm.value.EntityWrapper;

public class InvokeEventHandler extends InvokeHandlerBase<MetaEntity> implements EntityEventHandler {

    @Override
    public void handleEvent(MetaEntity entity, EntityEvent event, EntityEventRow row) {
        // Remembers which row was converted to an object, so the write-back after the call knows
        // which record to update.
        Out<Map.Entry<Object, Object>> convertedRow = new Out<>();
        // Checks run in order, so a parameter of type Map named "id" gets the id rather than the
        // record map.
        Object[] args = resolveArgs((p, t) -> {
            if (t.equals(MetaEntity.class)) {
                return entity;
            }

            // Any EntityEvent subtype parameter receives the event, so a method can declare the
            // specific event class it expects.
            if (EntityEvent.class.isAssignableFrom(t)) {
                return event;
            }

            if (t.equals(EntityEventRow.class)) {
                return row;
            }

            if (t.equals(EntityWrapper.class)) {
                return row.getRecord();
            }

            if (p.getName().equals("id")) {
                return row.getId();
            }

            if (t.equals(Map.class)) {
                return row.getRecord().toMap();
            }

            // Parameters of a complex type get a fresh object converted from the record's map, and
            // that object is tracked for write-back.
            if (p.getTypeInfo().isComplexType()) {
                Object converted = Converts.convert(row.getRecord().toMap(), p.getType(), p.getGenericType());
                convertedRow.set(new SimpleEntry<>(row, converted));
                return converted;
            }

            return null;
        });

        // Invoked only after every argument is resolved, so the converted object already exists
        // when the method changes it.
        method.invoke(bean, args);

        // write the converted object's values back to the original record
        if (convertedRow.isPresent()) {
            EntityEventRow originRow = (EntityEventRow) convertedRow.get().getKey();
            // The object the method may have changed is re-read through the original record's
            // entity mapping and copied onto the record with setAll.
            Map map = EntityWrapper.wrap(originRow.getRecord().getEntityMapping(), convertedRow.get().getValue()).toMap();
            originRow.getRecord().setAll(map);
        }
    }

    @Override
    public void handleBatchEvent(MetaEntity entity, EntityEvent event, EntityEventRows rows) {
        // Holds both the original rows and the list handed to the method, so elements can be
        // paired by index after the call.
        Out<Map.Entry<List, List>> convertedRows = new Out<>();
        Object[] args = resolveArgs((p, t) -> {
            if (t.equals(MetaEntity.class)) {
                return entity;
            }

            if (EntityEvent.class.isAssignableFrom(t)) {
                return event;
            }

            if (t.equals(EntityEventRows.class)) {
                return rows;
            }

            // Only a List parameter gets per-row elements, and its element type decides the form
            // of each element.
            if (t.equals(List.class)) {
                Class<?> et = p.getTypeInfo().getElementType();
                // The rows are iterated once into a list, so the same row objects are used for
                // conversion and for write-back.
                List<EntityEventRow> originList = new ArrayList();
                for (EntityEventRow row : rows) {
                    originList.add(row);
                }
                List convertedList = new ArrayList();
                if (et.equals(EntityEventRow.class)) {
                    for (EntityEventRow row : originList) {
                        convertedList.add(row);
                    }
                } else if (et.equals(EntityWrapper.class)) {
                    for (EntityEventRow row : originList) {
                        convertedList.add(row.getRecord());
                    }
                } else if (et.equals(Map.class)) {
                    for (EntityEventRow row : originList) {
                        convertedList.add(row.getRecord().toMap());
                    }
                } else {
                    if (p.getTypeInfo().getElementTypeInfo().isComplexType()) {
                        TypeInfo eti = p.getTypeInfo().getElementTypeInfo();
                        for (EntityEventRow row : originList) {
                            convertedList.add(Converts.convert(row.getRecord().toMap(), eti.getType(), eti.getGenericType()));
                        }
                    } else {
                        // Element types that are not rows, wrappers, maps or complex types, such
                        // as List<String>, are rejected before the call.
                        throw new IllegalStateException("Parameter '" + et.getName() + "' not support, please check in method '" + method.getName() + "'");
                    }

                }
                // Every List parameter is tracked, even one holding the original rows or wrappers,
                // because the size check below relies on it.
                convertedRows.set(new SimpleEntry<>(originList, convertedList));
                return convertedList;
            }

            return null;
        });

        method.invoke(bean, args);

        // write converted objects' values back to the original records
        if (convertedRows.isPresent()) {
            List<EntityEventRow> originList = convertedRows.get().getKey();
            List<Object> convertedList = convertedRows.get().getValue();
            // Pairing is by position, so adding or removing elements breaks it: with 3 rows and
            // one removed, 2 != 3 and this throws.
            if (convertedList.size() != originList.size()) {
                throw new IllegalStateException("Method '" + method.getName() + "' cannot change the number of rows");
            }

            for (int i = 0; i < convertedList.size(); i++) {
                Object convertedRow = convertedList.get(i);
                EntityEventRow originRow = originList.get(i);
                // Rows and wrappers are the original objects and need no copy back. Maps and
                // converted objects are re-wrapped with the row's mapping and set onto its record.
                if (!(convertedRow instanceof EntityEventRow)) {
                    if (!(convertedRow instanceof EntityWrapper)) {
                        Map map = EntityWrapper.wrap(originRow.getRecord().getEntityMapping(), convertedRow).toMap();
                        originRow.getRecord().setAll(map);
                    }
                }
            }
        }
    }
}
