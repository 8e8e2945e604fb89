/*
 * Resolves MySQL duplicate-key failures by taking the quoted key name from the end of the driver
 * message and passing it to createErrorByKeyName; other error codes or messages that don't fit
 * this shape yield null.
 */
package jmms.engine.jdbc.platforms;

import java.sql.SQLException;

import jmms.engine.jdbc.SQLError;
import jmms.engine.jdbc.SQLErrorCode;
import jmms.engine.jdbc.SQLErrorResolver;

import leap.web.action.ActionContext;

public class MySQLErrorResolver extends AbstractSQLErrorResolver implements SQLErrorResolver {

    @Override
    public SQLError resolveSQLError(ActionContext context, SQLException ex, SQLErrorCode code) {
        if(code.isDuplicateKey()) {
            return resolveDuplicateKey(context, ex, code);
        }
        return null;
    }

    protected SQLError resolveDuplicateKey(ActionContext context, SQLException ex, SQLErrorCode code) {
        String message = ex.getMessage();

        if(null == message) {
            return null;
        }

        int index = message.indexOf("for key");
        if(index < 0) {
            return null;
        }

        // The +1 skips the space after "for key", so "Duplicate entry 'x' for key 'uk_email'"
        // leaves "'uk_email'"; the quotes must then close the message.
        String quotedKeyName = message.substring(index + "for key".length() + 1);

        if(quotedKeyName.startsWith("'") && quotedKeyName.endsWith("'")) {
            String keyName =  quotedKeyName.substring(1, quotedKeyName.length() - 1);

            // Empty quotes give an empty key name, which cannot be looked up.
            if(keyName.isEmpty()) {
                return null;
            }

            return createErrorByKeyName(context, keyName);
        }

        return null;
    }

}
