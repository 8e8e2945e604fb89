/*
 * Contributes commands by adding them to the given commander.
 */
package jmms.devtools;

public interface CliCommands {
    void register(CliCommander commander);
}
