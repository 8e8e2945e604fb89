/*
 * Empty interface; ApiFunction receives it as its first argument.
 */
package jmms.engine.func;

public interface ApiFunctionContext {
}
