/*
 * Unchecked exception thrown when a database schema create or upgrade fails, carrying the original
 * database error as its cause.
 */
package jmms.engine.migrate;

public class DbMigrateException extends RuntimeException {

    public DbMigrateException() {
        super();
    }

    public DbMigrateException(String message) {
        super(message);
    }

    public DbMigrateException(String message, Throwable cause) {
        super(message, cause);
    }

    public DbMigrateException(Throwable cause) {
        super(cause);
    }
}
