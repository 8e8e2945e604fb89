/*
 * Turns a database key name or a list of column names from a failed statement into an SQLError
 * that names the columns and, when every column maps to an entity field, also the fields and
 * message parameters. Platform subclasses parse the driver message and call createErrorByKeyName
 * or createErrorByColumns. Both read the EntityMapping, and optionally the MetaEntity, that the
 * current Route carries as extensions. findMetaColumns matches columns to field mappings
 * all-or-nothing, and MetaColumns and DupField prefer titles from the meta model over mapped
 * names.
 */
package jmms.engine.jdbc.platforms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.engine.jdbc.SQLError;
import jmms.engine.jdbc.SQLErrorResolver;

import leap.db.model.DbColumn;
import leap.db.model.DbIndex;
import leap.db.model.DbTable;
import leap.lang.Strings;
import leap.orm.mapping.EntityMapping;
import leap.orm.mapping.FieldMapping;
import leap.web.action.ActionContext;
import leap.web.route.Route;

public abstract class AbstractSQLErrorResolver implements SQLErrorResolver {

    /**
     * Returns null when the route or its entity mapping is missing, or when the key name matches
     * neither an index nor a unique column, so the caller gets no resolved error.
     */
    protected SQLError createErrorByKeyName(ActionContext context, String keyName) {
        Route route = context.getRoute();

        if(null == route) {
            return null;
        }

        EntityMapping em = route.getExtension(EntityMapping.class);
        if(null == em) {
            return null;
        }

        DbTable table = em.getTable();

        // An index found by the key name supplies all its columns, so a composite unique key
        // yields several column names.
        DbIndex index = table.findIndex(keyName);
        if(null != index) {
            return createErrorByColumns(route, em, index.getColumnNames());
        }

        // Otherwise the key is taken to name a single unique column; the match ignores case, so a
        // key reported as "EMAIL" finds column "email".
        for(DbColumn column : table.getColumns()) {
            if(column.isUnique() && column.getName().equalsIgnoreCase(keyName)) {
                return createErrorByColumns(route, em, new String[]{column.getName()});
            }
        }

        return null;
    }

    /**
     * Unlike createErrorByKeyName, this returns an error in every case: the "columns" detail is
     * always set, while "fields" and the message params are added only when every column maps to a
     * field.
     */
    protected SQLError createErrorByColumns(ActionContext context, String[] columns) {
        SQLError error = new SQLError();
        error.setDetail("columns", columns);

        MetaColumns meta = findMetaColumns(context, columns);
        if(null != meta) {
            error.setDetail("fields", meta.getFieldNames());
            error.setParams(meta.toMessageParams());
        }

        return error;
    }

    /**
     * Same as the ActionContext overload, but with the route and mapping already resolved by the
     * caller.
     */
    protected SQLError createErrorByColumns(Route route, EntityMapping em, String[] columns) {
        SQLError error = new SQLError();
        error.setDetail("columns", columns);

        MetaColumns meta = findMetaColumns(route, em, columns);
        if(null != meta) {
            error.setDetail("fields", meta.getFieldNames());
            error.setParams(meta.toMessageParams());
        }

        return error;
    }

    protected MetaColumns findMetaColumns(ActionContext context, String[] columns) {
        Route route = context.getRoute();

        if(null == route) {
            return null;
        }

        EntityMapping em = route.getExtension(EntityMapping.class);
        if(null == em) {
            return null;
        }

        return findMetaColumns(route, em, columns);
    }

    /**
     * Columns without a field mapping are skipped and the size check then rejects the whole set:
     * for columns {"a","b"} where only "a" maps, fields has 1 entry against length 2, so null is
     * returned.
     */
    protected MetaColumns findMetaColumns(Route route, EntityMapping em, String[] columns) {

        List<DupField> fields = new ArrayList<>();

        for(String column : columns) {
            FieldMapping fm = em.tryGetFieldMappingByColumn(column);
            if(null != fm) {
                DupField field = new DupField();
                field.fm = fm;

                fields.add(field);
            }
        }

        if(fields.size() == columns.length) {

            MetaColumns meta = new MetaColumns();
            meta.em = em;
            meta.fields = fields;

            // The MetaEntity is optional; without it entity and field titles fall back to the
            // mapped names.
            MetaEntity entity = route.getExtension(MetaEntity.class);

            if(null != entity) {
                meta.entity = entity;

                for(DupField dup : fields) {
                    // If field stays null, DupField.getTitleOrName falls back to the mapped field
                    // name.
                    dup.field = entity.getField(dup.getName());
                }
            }

            return meta;
        }else {
            return null;
        }
    }

    /**
     * Holds the fields in the same order as the columns passed to findMetaColumns, so the name and
     * title arrays line up with the "columns" detail.
     */
    protected static final class MetaColumns {

        protected EntityMapping      em;
        protected MetaEntity         entity;
        protected List<DupField>     fields;

        public String getEntityName() {
            return em.getEntityName();
        }

        public String getEntityTitleOrName() {
            return null != entity ? entity.getTitleOrName() : em.getEntityName();
        }

        public String[] getFieldNames() {
            String[] names = new String[fields.size()];
            for(int i=0;i<names.length;i++) {
                names[i] = fields.get(i).getName();
            }
            return names;
        }

        public String[] getFieldTitleOrNames() {
            String[] titleOrNames = new String[fields.size()];
            for(int i=0;i<titleOrNames.length;i++) {
                titleOrNames[i] = fields.get(i).getTitleOrName();
            }
            return titleOrNames;
        }

        /**
         * For fields email and phone titled "E-mail" and "Phone" this gives fieldNames
         * "email,phone" and fieldTitles "E-mail,Phone".
         */
        public Map<String,Object> toMessageParams() {
            Map<String,Object> params = new HashMap<>();
            params.put("entityName", getEntityName());
            params.put("entityTitle", getEntityTitleOrName());
            params.put("fieldNames", Strings.join(getFieldNames(), ","));
            params.put("fieldTitles", Strings.join(getFieldTitleOrNames(), ","));
            return params;
        }
    }

    /**
     * One matched column: findMetaColumns always sets fm, and sets field only when the route has a
     * MetaEntity.
     */
    protected static final class DupField {

        protected FieldMapping fm;
        protected MetaField    field;

        public String getName() {
            return fm.getFieldName();
        }

        public String getTitleOrName(){
            return null != field ? field.getTitleOrName() : fm.getFieldName();
        }

    }
}
