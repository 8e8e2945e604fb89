/*
 * Functional contract that resolves a module name to an object and may throw any exception.
 */
package jmms.engine.js;

@FunctionalInterface
public interface JsRequireFunction {

    Object require(String module) throws Exception;

}
