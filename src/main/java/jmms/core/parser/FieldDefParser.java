package jmms.core.parser;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.model.MetaModel;

import leap.lang.Strings;
import leap.lang.jdbc.JdbcType;
import leap.lang.jdbc.JdbcTypes;

/**
 * Parses the "type" of a field: a jdbc type name or one of its aliases (string, int, long,
 * datetime, text...), with a length, e.g. "varchar(50)", or a precision and scale, e.g.
 * "decimal(10,2)", for types that take them. Any other name is a data type, e.g. "Address",
 * "Tag[]", "object" or "map", kept in a "clob" column as json.
 */
public final class FieldDefParser {

    private static final String COMPLEX_COLUMN_TYPE = JdbcTypes.CLOB_TYPE_NAME;

    /**
     * Kept per thread so that parsing for one api does not see another api's entities. Callers set
     * it before parsing and remove it after, or the thread keeps the api.
     */
    private static final ThreadLocal<MetaApi> CURRENT_API = new ThreadLocal<>();

    /**
     * Sets the api whose entities and models give the declared names of data types.
     */
    public static void setCurrentApi(MetaApi api) {
        CURRENT_API.set(api);
    }

    public static void removeCurrentApi() {
        CURRENT_API.remove();
    }

    /**
     * Sets the field's type to the jdbc type name, its length, precision and scale from the
     * arguments, and its data type for a data type. A field without a type is left as it is.
     */
    public static void parseType(MetaField f) {
        String def = Strings.trim(f.getType());
        if(Strings.isEmpty(def)) {
            return;
        }

        String   name = def;
        String[] args = null;

        // Only the first '(' splits the name from its arguments: "decimal(10,2)" gives name
        // "decimal" and arguments {"10", "2"}.
        int index = def.indexOf('(');
        if(index >= 0) {
            if(!def.endsWith(")")) {
                throw new IllegalStateException("Invalid type '" + def + "' of field '" + f.getName() + "', must end with ')'");
            }
            name = def.substring(0, index).trim();
            args = Strings.split(def.substring(index + 1, def.length() - 1), ',');
        }

        JdbcType jdbcType = JdbcTypes.tryForTypeName(name);
        if(null == jdbcType) {
            // Arguments make sense only on a jdbc type, so "Address(3)" fails instead of becoming
            // a data type.
            if(null != args) {
                throw new IllegalStateException("Unknown jdbc type '" + name + "' of field '" + f.getName() + "'");
            }
            // A data type is stored as json in a clob column, whatever its name.
            f.setType(COMPLEX_COLUMN_TYPE);
            f.setDataType(dataTypeName(name));
            return;
        }

        // An alias such as "string" gives the name of its type, "varchar".
        f.setType(JdbcTypes.forTypeCode(jdbcType.getCode()).getName());

        if(null == args) {
            return;
        }
        // A type that takes a length reads one argument as the length. Two arguments go on to
        // precision and scale, if the type takes them.
        if(jdbcType.supportsLength() && args.length == 1) {
            f.setLength(toInt(f, def, args[0]));
        }else if(jdbcType.supportsPrecisionAndScale() && (args.length == 1 || args.length == 2)) {
            f.setPrecision(toInt(f, def, args[0]));
            if(args.length == 2) {
                f.setScale(toInt(f, def, args[1]));
            }
        }else{
            throw new IllegalStateException("Invalid arguments of type '" + def + "' at field '" + f.getName() + "'");
        }
    }

    private static String dataTypeName(String name) {
        MetaApi api = CURRENT_API.get();
        if(null == api) {
            // Without a current api the name is kept as written.
            return name;
        }

        // The "[]" suffix is kept out of the lookup and added back: "tag[]" gives the declared
        // name plus "[]".
        boolean array = name.endsWith("[]");
        String  type  = array ? name.substring(0, name.length() - 2) : name;

        // Entities are looked up before models, so an entity wins when both have the name.
        MetaEntity entity = api.getEntity(type);
        if(null != entity) {
            type = entity.getName();
        }else{
            MetaModel model = api.getModel(type);
            if(null != model) {
                type = model.getName();
            }
        }
        return array ? type + "[]" : type;
    }

    private static Integer toInt(MetaField f, String def, String arg) {
        try {
            return Integer.parseInt(arg);
        }catch (NumberFormatException e) {
            throw new IllegalStateException("Invalid number '" + arg + "' in type '" + def + "' of field '" + f.getName() + "'");
        }
    }

    private FieldDefParser() {

    }
}
