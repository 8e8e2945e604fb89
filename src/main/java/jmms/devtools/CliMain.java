/*
 * Standalone entry point: the static block prepares parameter names and the app context before
 * main fetches the commander bean, adds an echo command and runs its loop until it ends.
 */
package jmms.devtools;

import leap.core.AppContext;
import leap.core.AppContextInitializer;

public class CliMain {

    static {
        ServerMain.useParameterNames();
        AppContextInitializer.initStandalone();
    }

    public static void main(String[] args) throws Exception {
        CliCommander commander = AppContext.factory().getBean(CliCommander.class);
        registerCommands(commander);
        commander.run();
    }

    protected static Object echo(String message) {
        return "Echo:" + message;
    }

    protected static void registerCommands(CliCommander commander) {
        commander.command("echo", String.class, true, CliMain::echo);
    }
}
