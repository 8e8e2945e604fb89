/*
 * Turns SQL exceptions raised during an API action into structured API error responses.
 * handleApiException accepts only a NestedSQLException that carries a database name and translates
 * it through SQLErrorTranslations. On success, it writes the error and reports the exception
 * handled. In every other case it returns false, leaving the exception to other handlers.
 */
package jmms.engine.jdbc;

import java.sql.SQLException;
import java.util.Locale;

import leap.core.annotation.Inject;
import leap.core.i18n.MessageSource;
import leap.lang.Strings;
import leap.lang.exception.NestedSQLException;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.web.Response;
import leap.web.action.ActionContext;
import leap.web.action.ActionExecution;
import leap.web.api.mvc.ApiError;
import leap.web.api.mvc.ApiErrorHandler;
import leap.web.api.mvc.ApiExceptionHandler;

public class SQLExceptionHandler implements ApiExceptionHandler {

    private static final Log log = LogFactory.get(SQLExceptionHandler.class);

    @Inject
    private SQLErrorTranslations translations;

    @Override
    public boolean handleApiException(ApiErrorHandler eh, ActionContext ctx, ActionExecution exec, Response resp, Throwable ex) {
        if (ex instanceof NestedSQLException) {
            String databaseName = ((NestedSQLException) ex).getDatabaseName();
            if (null != databaseName) {
                ApiError error = translateSQLException(ctx, databaseName, ((NestedSQLException) ex).getSQLException());
                if (null != error) {
                    return handleError(eh, resp, error);
                }
            }
        }

        return false;
    }

    protected boolean handleError(ApiErrorHandler eh, Response resp, ApiError error) {
        // A translated code with no status is sent as HTTP 500.
        if (null == error.getStatus()) {
            eh.responseError(resp, 500, error);
        } else {
            eh.responseError(resp, error.getStatus(), error);
        }
        return true;
    }

    protected ApiError translateSQLException(ActionContext context, String productName, SQLException e) {
        SQLErrorTranslation translation = translations.matchDatabaseName(productName);
        if (null == translation) {
            log.debug("Can't found translation of database '{}'", productName);
            return null;
        }

        // Both lookup misses are logged only at debug level and yield null, so the exception is
        // reported as unhandled.
        SQLErrorCode code = translations.translateSQLException(translation, e);
        if (null == code) {
            log.debug("Can't found error code of '{}'", e.getErrorCode());
            return null;
        }

        SQLError se = null;
        if (null != translation.getResolver()) {
            // The resolver may return null, in which case no details or message parameters are
            // used.
            se = translation.getResolver().resolveSQLError(context, e, code);
        }

        ApiError error = new ApiError();
        error.setStatus(code.getStatus());
        // The client sees the translated code name as code and the raw SQLState as error.
        error.setCode(code.getName());
        error.setError(e.getSQLState());

        if (null != se && se.hasDetails()) {
            error.setDetails(se.getDetails());
        }

        Locale locale = context.getRequest().getLocale();
        MessageSource messageSource = context.getRequest().getMessageSource();
        // The detail message is used only when the resolver supplied parameters and the code has a
        // detail key; otherwise the plain message key is resolved in the request's locale.
        if (null != se && se.hasParams() && !Strings.isEmpty(code.getDetailMessage())) {
            error.setMessage(messageSource.tryGetMessage(locale, code.getDetailMessage(), se.getParams()));
        } else {
            error.setMessage(messageSource.getMessage(locale, code.getMessage()));
        }

        return error;
    }
}
