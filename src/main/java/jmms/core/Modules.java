package jmms.core;

/**
 * The script modules, for java code.
 */
public interface Modules {

    <T> T require(String name);

}
