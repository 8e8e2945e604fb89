/*
 * Development-mode helpers: decide whether a database may be dropped, and print reload outcomes to
 * standard output. On a reload error, prints the root cause's stack frames up to the engine's own
 * code, then extra guidance when a database migration failed.
 */
package jmms.engine;

import jmms.engine.migrate.DbMigrateException;

import leap.core.annotation.Inject;
import leap.db.Db;
import leap.db.change.SchemaChange;
import leap.db.change.UnsupportedChangeException;

public class Dev {

    @Inject
    private Config config;

    public boolean isDev(){
        return config.isDev();
    }

    /**
     * True only in dev mode on H2 whose JDBC URL has mem: or file: after its first character, e.g.
     * "jdbc:h2:mem:test" gives index 8. Other databases always return false.
     */
    public boolean isSafeToDrop(Db db) {
        if(!config.isDev()) {
            return false;
        }
        if(db.isH2()){
            //only support file & mem mode.
            String url = db.getMetadata().getURL();
            return url.indexOf("mem:") > 0 || url.indexOf("file:") > 0;
        }
        return false;
    }

    void onReloadError(RuntimeException e) {
        Throwable cause = cause(e);

        StringBuilder s = new StringBuilder();

        s.append("\nCaused by: ").append(cause.getClass().getName())
                    .append(": ").append(cause.getMessage()).append("\n");

        // Printing stops at the first frame from the Engine class, which trims the engine's own
        // call path from the output.
        for(StackTraceElement ste : cause.getStackTrace()) {
            String line = ste.toString();
            if(line.startsWith(Engine.class.getName())) {
                break;
            }
            s.append("\tat ").append(line).append('\n');
        }

        System.out.println(s.toString());

        // Walks the chain from the outermost exception; only the first DbMigrateException found
        // gets help printed.
        for(Throwable t = e; null != t; t = t.getCause()) {
            if(t instanceof DbMigrateException) {
                System.out.println(t.getMessage());
                printDbMigrationHelp((DbMigrateException)t);
                break;
            }
        }
    }

    void onReloadSuccess() {
        if(isDev()) {
            System.out.println("\n\n*** Reload done! ***\n");
        }
    }

    /**
     * Follows getCause to the innermost throwable, and returns e itself when it has no cause.
     */
    private Throwable cause(Throwable e) {
        Throwable cause = e;
        while(null != cause.getCause()) {
            cause = cause.getCause();
        }
        return cause;
    }

    private void printDbMigrationHelp(DbMigrateException e) {
        Throwable cause = e.getCause();

        // For an unsupported schema change, the change is printed as JSON.
        if(cause instanceof UnsupportedChangeException) {
            SchemaChange change = ((UnsupportedChangeException) cause).getChange();
            System.out.println("\nchange -> " + change.toJson() + "\n");
        }

        if(isDev()) {
            System.out.println("\n*** You can exec command line 'jmms dev reset' to drops db and reload ***\n");
        }
    }
}
