/*
 * Loads SQL error translation tables from classpath resources and answers lookups by database
 * product name and vendor error code. init reads built-in files first and custom ones second into
 * one case-insensitive map keyed by translation name, so a custom entry with the same name
 * replaces the built-in one. The entry named 'default' is removed and used only to fill missing
 * status and message keys of same-named codes in the other translations, whose message keys are
 * then checked against the MessageSource. SQLExceptionHandler calls matchDatabaseName and then
 * translateSQLException.
 */
package jmms.engine.jdbc;

import java.sql.SQLException;
import java.util.Map;

import jmms.engine.Utils;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.core.i18n.MessageSource;
import leap.lang.Strings;
import leap.lang.annotation.Init;
import leap.lang.collection.WrappedCaseInsensitiveMap;
import leap.lang.convert.Converts;
import leap.lang.resource.Resource;
import leap.lang.resource.Resources;

public class SQLErrorTranslations {

    @Inject
    private BeanFactory beanFactory;

    @Inject
    private MessageSource messageSource;

    /**
     * Every non-default translation in map iteration order; matchDatabaseName returns the first
     * match in this order.
     */
    private SQLErrorTranslation[] translations;

    @Init
    protected void init() {

        Map<String, SQLErrorTranslation> map = WrappedCaseInsensitiveMap.create();

        // built-in
        for (Resource resource : Resources.scan("classpath*:META-INF/jmms/core/sql-error-codes.*")) {
            Utils.exec(resource, () -> readTranslations(map, resource));
        }

        // custom
        for (Resource resource : Resources.scan("classpath*:META-INF/jmms/sql-error-codes.*")) {
            // Custom files are read second so their entries overwrite built-in ones of the same
            // name.
            Utils.exec(resource, () -> readTranslations(map, resource));
        }

        // defaults is dereferenced below, so a 'default' translation must be present whenever
        // another translation has error codes.
        SQLErrorTranslation defaults = map.remove("default");
        translations = map.values().toArray(new SQLErrorTranslation[0]);

        for (SQLErrorTranslation t : translations) {
            Utils.exec(t.getResource(), () -> {
                for (SQLErrorCode code : t.getErrorCodes().values()) {
                    // Matching is by code name, e.g. a code named 'duplicate_key' takes its empty
                    // fields from the default code of that same name.
                    SQLErrorCode defaultCode = defaults.getErrorCodes().get(code.getName());
                    // Codes with no default counterpart skip both the filling and the message-key
                    // checks below.
                    if (null == defaultCode) {
                        continue;
                    }

                    if (null == code.getStatus()) {
                        code.setStatus(defaultCode.getStatus());
                    }
                    if (Strings.isEmpty(code.getMessage())) {
                        code.setMessage(defaultCode.getMessage());
                    }
                    if (Strings.isEmpty(code.getDetailMessage())) {
                        code.setDetailMessage(defaultCode.getDetailMessage());
                    }

                    // After filling, a message key is mandatory; the detail message key stays
                    // optional.
                    if (Strings.isEmpty(code.getMessage())) {
                        throw new IllegalStateException("The message key must be specified at '" + code + "'");
                    }

                    if (!Strings.isEmpty(code.getMessage())) {
                        // Each configured key must resolve in the MessageSource during init, so an
                        // unknown key stops startup.
                        if (null == messageSource.tryGetMessage(code.getMessage())) {
                            throw new IllegalStateException("The message key '" + code.getMessage() + "' not exists");
                        }
                    }

                    if (!Strings.isEmpty(code.getDetailMessage())) {
                        if (null == messageSource.tryGetMessage(code.getDetailMessage())) {
                            throw new IllegalStateException("The message key '" + code.getDetailMessage() + "' not exists");
                        }
                    }
                }
            });
        }
    }

    protected void readTranslations(Map<String, SQLErrorTranslation> translations, Resource resource) {
        // A file that decodes to null or an empty map contributes nothing.
        Map<String, Object> map = Utils.decodeMap(resource);
        if (null == map || map.isEmpty()) {
            return;
        }

        map.forEach((k, v) -> {
            // Each top-level entry is one translation; its map key serves as the name when none is
            // given.
            SQLErrorTranslation t = Converts.convert(v, SQLErrorTranslation.class);

            if (Strings.isEmpty(t.getName())) {
                t.setName(k);
            }

            t.setResource(resource);
            // The resolver is the SQLErrorResolver bean registered under the translation's name,
            // and may be absent.
            t.setResolver(beanFactory.tryGetBean(SQLErrorResolver.class, t.getName()));

            // Error codes likewise take their map key as their name when none is given.
            t.getErrorCodes().forEach((code, e) -> {
                if (Strings.isEmpty(e.getName())) {
                    e.setName(code);
                }
            });

            translations.put(t.getName(), t);
        });

    }

    public SQLErrorTranslation matchDatabaseName(String productName) {
        for (SQLErrorTranslation t : translations) {
            for (String name : t.getDatabaseNames()) {
                // Case-sensitive substring match on the product name, so 'MySQL' matches a product
                // name of 'MySQL Server'.
                if (productName.contains(name)) {
                    return t;
                }
            }
        }
        return null;
    }

    public SQLErrorCode translateSQLException(SQLErrorTranslation translation, SQLException e) {
        // Only the vendor error code is compared; the SQLState plays no part in matching.
        int sqlCode = e.getErrorCode();
        for (SQLErrorCode errorCode : translation.getErrorCodes().values()) {
            for (int definedSqlCode : errorCode.getSqlCodes()) {
                if (definedSqlCode == sqlCode) {
                    // If several codes list the same number, the first one in iteration order
                    // wins.
                    return errorCode;
                }
            }
        }
        // Null means unmapped, and the handler then leaves the exception unhandled.
        return null;
    }
}
