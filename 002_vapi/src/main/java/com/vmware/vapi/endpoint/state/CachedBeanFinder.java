/*
 * Memoizes BeanFinder lookups so each bean is fetched from the factory once and then served from
 * memory. It keeps one map keyed by bean name and another keyed by class.
 */
package com.vmware.vapi.endpoint.state;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;

/**
 * Keeps a copy of all retrieved beans. The cache is not thread-safe.
 */
public class CachedBeanFinder extends BeanFinder {

    /**
     * Keyed by name alone, so a second lookup of the same name with an unrelated type fails in the
     * cast rather than asking the factory.
     */
    private final Map<String, Object> namedBeansCache = new HashMap<>();

    /**
     * Has no removal path, so a bean replaced in the factory later is never seen again through
     * this finder.
     */
    private final Map<Class<?>, Object> unnamedBeansCache = new HashMap<>();

    public CachedBeanFinder(BeanFactory factory) {
        super(factory);
    }

    @Override
    <T> T getBean(Class<T> requiredType) throws BeansException {
        T result = requiredType.cast(unnamedBeansCache.get(requiredType));
        // A missing entry reads as null and counts as a miss. If super.getBean throws, nothing is
        // stored and the next call retries.
        if (result == null) {
            result = super.getBean(requiredType);
            unnamedBeansCache.put(requiredType, result);
        }
        return result;
    }

    @Override
    <T> T getBean(String name,
                  Class<T> requiredType) throws BeansException {
        // For example, after a lookup of "ssoUtil" as SsoUtil, asking for "ssoUtil" as Executor
        // throws ClassCastException here.
        T result = requiredType.cast(namedBeansCache.get(name));
        if (result == null) {
            result = super.getBean(name, requiredType);
            namedBeansCache.put(name, result);
        }
        return result;
    }
}
