/*
 * Optional per-translation hook, looked up by translation name, that builds SQLError details.
 */
package jmms.engine.jdbc;

import java.sql.SQLException;

import leap.web.action.ActionContext;

public interface SQLErrorResolver {

    SQLError resolveSQLError(ActionContext context, SQLException e, SQLErrorCode code);

}
