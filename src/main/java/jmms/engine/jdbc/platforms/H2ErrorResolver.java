package jmms.engine.jdbc.platforms;

import java.sql.SQLException;

import jmms.engine.jdbc.SQLError;
import jmms.engine.jdbc.SQLErrorCode;
import jmms.engine.jdbc.SQLErrorResolver;

import leap.lang.Strings;
import leap.web.action.ActionContext;

public class H2ErrorResolver extends AbstractSQLErrorResolver implements SQLErrorResolver {

    @Override
    public SQLError resolveSQLError(ActionContext context, SQLException ex, SQLErrorCode code) {
        if(code.isDuplicateKey()) {
            return resolveDuplicateKey(context, ex, code);
        }
        return null;
    }

    /**
     * Takes the column list from the message text. Any layout it does not expect yields null, so
     * the caller treats the error as unresolved.
     */
    protected SQLError resolveDuplicateKey(ActionContext context, SQLException ex, SQLErrorCode code) {
        String message = ex.getMessage();

        if(null == message) {
            return null;
        }

        int end = message.indexOf("\";");

        if(end < 0){
            return null;
        }

        // The column list is taken to start at the last '(' before the closing `";` marker.
        int start = message.lastIndexOf('(', end-1);
        if(start < 0) {
            return null;
        }

        String columns = message.substring(start + 1, end - 1);

        // The cut text may still carry a ") VALUES" tail (a unique index) or a ") [" tail (a primary
        // key). Everything from there on is dropped so only the column names stay.
        end = columns.lastIndexOf(") VALUES");
        if(end < 0) {
            end = columns.lastIndexOf(") [");
        }
        if(end > 0 ) {
            columns = columns.substring(0, end);
        }

        if(columns.isEmpty()){
            return null;
        }

        // Column names are split on commas and passed in the order they appear.
        return createErrorByColumns(context, Strings.split(columns, ","));
    }

}
