package jmms.core;

import javax.script.ScriptException;

public interface ScriptModule {

    /**
     * Runs the module and returns its exports.
     */
    Object require() throws ScriptException;

    /**
     * Reports an error of the module by throwing a ScriptException with the message.
     */
    void throwScriptException(String msg) throws ScriptException;

}
