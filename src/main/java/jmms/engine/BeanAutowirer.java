/*
 * Hook that receives a bean and returns the bean to use.
 */
package jmms.engine;

public interface BeanAutowirer {

    <T> T autowire(T bean);
}
