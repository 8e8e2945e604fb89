package jmms.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaModel;

import leap.lang.New;
import leap.lang.Strings;
import leap.lang.meta.MCollectionType;
import leap.lang.meta.MComplexTypeRef;
import leap.lang.meta.MDictionaryType;
import leap.lang.meta.MObjectType;
import leap.lang.meta.MSimpleType;
import leap.lang.meta.MSimpleTypes;
import leap.lang.meta.MType;
import leap.lang.meta.MUnresolvedTypeRef;

/**
 * Type names of meta files: the simple names of {@link MSimpleTypes} (string, integer, bigint,
 * decimal, datetime, ...) and their aliases (int, long, number, float, file, ...), "object", "map",
 * entity and model names (also as "#/definitions/Name") and arrays as "Name[]".
 */
public final class Types {

    /**
     * Prefix of a swagger-style reference; it is stripped and the rest is resolved as a complex
     * type only.
     */
    private static final String DEFINITIONS = "#/definitions/";
    private static final String ARRAY       = "[]";

    /**
     * Type names the swagger reader accepts itself.
     */
    private static final Set<String> SWAGGER_TYPES = New.hashSet("integer", "long", "double", "float", "byte", "binary",
                                                                 "date", "dateTime", "number", "boolean", "string",
                                                                 "file", "object", "array");

    /**
     * Keys are lowercase, and lookups lowercase the name, so aliases match in any case.
     */
    private static final Map<String, MType> ALIASES = new HashMap<>();

    static {
        ALIASES.put("int",       MSimpleTypes.INTEGER);
        ALIASES.put("long",      MSimpleTypes.BIGINT);
        ALIASES.put("short",     MSimpleTypes.SMALLINT);
        ALIASES.put("float",     MSimpleTypes.SINGLE);
        ALIASES.put("number",    MSimpleTypes.DECIMAL);
        ALIASES.put("bool",      MSimpleTypes.BOOLEAN);
        ALIASES.put("timestamp", MSimpleTypes.DATETIME);
        ALIASES.put("file",      MSimpleTypes.BINARY);
        ALIASES.put("object",    MObjectType.TYPE);
        ALIASES.put("any",       MObjectType.TYPE);
        ALIASES.put("map",       MDictionaryType.INSTANCE);
    }

    /**
     * True for the names the swagger reader does not know, which are kept as unresolved
     * references and resolved later by {@link #resolveType(MetaApi, MType)}.
     */
    public static boolean isSpecialType(String swaggerTypeName) {
        // The lookup is case-sensitive: "dateTime" is known to swagger, but "datetime" or
        // "DateTime" count as special.
        return !SWAGGER_TYPES.contains(swaggerTypeName);
    }

    /**
     * Any other name is taken as the name of a complex type (an entity or a model).
     */
    public static MType resolveType(MetaApi api, String typeName) {
        // Surrounding whitespace is ignored, and a blank name is rejected like an empty one.
        String name = Strings.trim(typeName);
        if(Strings.isEmpty(name)) {
            throw new IllegalStateException("The type name must not be empty");
        }

        // Checked first so arrays can nest: "int[][]" gives a collection of collections of
        // integer.
        if(name.endsWith(ARRAY)) {
            return new MCollectionType(resolveType(api, name.substring(0, name.length() - ARRAY.length())));
        }

        // Simple type names and aliases are not tried after this prefix, so "#/definitions/int" is
        // a complex type ref.
        if(name.startsWith(DEFINITIONS)) {
            return complexTypeRef(api, name.substring(DEFINITIONS.length()));
        }

        // Simple names come before aliases, so an alias can never shadow a simple type name.
        MSimpleType simpleType = MSimpleTypes.tryForName(name);
        if(null != simpleType) {
            return simpleType;
        }

        MType type = ALIASES.get(name.toLowerCase());
        if(null != type) {
            return type;
        }

        // Anything unrecognised is a complex type ref, even when no entity or model of that name
        // exists.
        return complexTypeRef(api, name);
    }

    /**
     * Resolves unresolved references and the element type of collections; returns other types as
     * they are.
     */
    public static MType resolveType(MetaApi api, MType type) {
        if(type instanceof MUnresolvedTypeRef) {
            return resolveType(api, ((MUnresolvedTypeRef) type).getRefTypeName());
        }
        // Only collections are looked into; a complex type's own members are left as they are.
        if(type.isCollectionType()) {
            MType elementType = type.asCollectionType().getElementType();
            MType resolved = resolveType(api, elementType);
            // Returns the same instance when nothing changed, so callers can detect that by
            // identity.
            return resolved == elementType ? type : new MCollectionType(resolved);
        }
        return type;
    }

    /**
     * Complex types, objects and maps, and collections of them, go into the request body.
     */
    public static boolean isBodyType(MType type) {
        if(null == type) {
            return false;
        }
        if(type.isCollectionType()) {
            // Arrays follow their element type: "User[]" goes into the body, but "string[]" does
            // not.
            return isBodyType(type.asCollectionType().getElementType());
        }
        return type.isComplexTypeOrRef() || type.isObjectType() || type.isDictionaryType();
    }

    /**
     * The name that {@link #resolveType(MetaApi, String)} resolves back to the type.
     */
    public static String toTypeName(MType type) {
        if(type.isSimpleType()) {
            // Lowercased to match how simple type names are written in meta files.
            return type.asSimpleType().getName().toLowerCase();
        }
        if(type.isCollectionType()) {
            return toTypeName(type.asCollectionType().getElementType()) + ARRAY;
        }
        if(type.isTypeRef()) {
            return type.asTypeRef().getRefTypeName();
        }
        return type.getName();
    }

    private static MType complexTypeRef(MetaApi api, String name) {
        // Takes the declared name of a known entity or model, whatever the case given.
        if(null != api) {
            MetaEntity entity = api.getEntity(name);
            if(null != entity) {
                return new MComplexTypeRef(entity.getName());
            }
            MetaModel model = api.getModel(name);
            if(null != model) {
                return new MComplexTypeRef(model.getName());
            }
        }
        // With no api, or no entity or model of that name, the name is kept as given.
        return new MComplexTypeRef(name);
    }

    private Types() {

    }
}
