package cool.taomu.framework.utils.spi;

/**
 * Access to the calling application's Spring container, implemented by that application.
 */
public interface ISpringPlugin {

    /**
     * @return the bean of that class from the container
     */
    Object getBeanObject(Class<?> beanClass);
}
