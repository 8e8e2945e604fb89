/*
 * Settings bean for the error codes of one database: the product names it applies to, the codes
 * keyed by name, the resource it was read from and an optional resolver for extra error details.
 */
package jmms.engine.jdbc;

import java.util.LinkedHashMap;
import java.util.Map;

import leap.lang.Arrays2;
import leap.lang.resource.Resource;

/**
 * The error codes of one database, matched by the database product name.
 */
public class SQLErrorTranslation {

    protected String                    name;
    /**
     * Empty by default, so a translation without names matches no product name by iterating over
     * them.
     */
    protected String[]                  databaseNames = Arrays2.EMPTY_STRING_ARRAY;
    /**
     * A LinkedHashMap keeps the codes in the order they were added.
     */
    protected Map<String, SQLErrorCode> errorCodes    = new LinkedHashMap<>();
    protected Resource                  resource;
    /**
     * Not set by default, so callers must allow a null resolver.
     */
    protected SQLErrorResolver          resolver;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getDatabaseNames() {
        return databaseNames;
    }

    public void setDatabaseNames(String[] databaseNames) {
        this.databaseNames = databaseNames;
    }

    public Map<String, SQLErrorCode> getErrorCodes() {
        return errorCodes;
    }

    public void setErrorCodes(Map<String, SQLErrorCode> errorCodes) {
        this.errorCodes = errorCodes;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public SQLErrorResolver getResolver() {
        return resolver;
    }

    public void setResolver(SQLErrorResolver resolver) {
        this.resolver = resolver;
    }
}
