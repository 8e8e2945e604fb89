/*
 * Autowirer that does nothing: autowire returns the given bean unchanged.
 */
package jmms.engine;

public class NopBeanAutowirer implements BeanAutowirer {

    @Override
    public <T> T autowire(T bean) {
        return bean;
    }
}
