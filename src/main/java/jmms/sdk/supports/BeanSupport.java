package jmms.sdk.supports;

/**
 * Lets a plugin create and destroy the beans of script modules instead of the bean factory.
 */
public interface BeanSupport {

    /**
     * Returns null to leave the creation to the next support or the bean factory.
     */
    default Object createBean(Class<?> cls) {
        // Null leaves the creation to the next support or the bean factory.
        return null;
    }

    /**
     * Returns true when the bean was destroyed here.
     */
    default boolean destroyBean(Object bean) {
        // False leaves the destroy to others.
        return false;
    }
}
