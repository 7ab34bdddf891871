package com.vmware.vapi.endpoint.state;

import com.vmware.vapi.endpoint.log.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Provides utility functions working with the state beans.
 */
public class StateUtils {

    private static final Logger LOGGER = Logger.get(StateUtils.class);

    /**
     * These beans are excluded from change detection. The quoted entries are names that Spring
     * application contexts register for themselves; the rest are state beans listed through
     * StateBeansNames.
     */
    private Set<String> BEANS_TO_IGNORE = new HashSet<>(Arrays.asList(
        StateBeansNames.SAML,
        StateBeansNames.API_SERVICES,
        StateBeansNames.API_SERVICES_SUCCESSFULL,
        StateBeansNames.CONNECTED_SVCS,
        StateBeansNames.PROPERTIES_HELPER,
        StateBeansNames.LOCAL_STS_FACADE,
        "messageSource",
        "applicationEventMulticaster",
        "lifecycleProcessor",
        "environment",
        "systemProperties",
        "systemEnvironment",
        "applicationStartup"
    ));

    /**
     * Compares all beans in the current state bean factory, except the ignored
     * ones, with the beans of the same name in the cached one.
     *
     * @param stateBeansFactory factory having all current state beans
     * @param active factory having all the active beans
     * @return {@code true} if a bean is missing from the active factory or
     *         differs from it
     */
    public boolean contextChanged(ListableBeanFactory stateBeansFactory,
                                  BeanFactory active) {
        // Names come only from the state factory, so a bean that exists only in the active factory
        // never counts as a change. An empty state factory returns false.
        String beanNames[] = stateBeansFactory.getBeanNamesForType(Object.class);
        for (String beanName : beanNames) {
            if (!BEANS_TO_IGNORE.contains(beanName)) {
                // Fetched before the containment check, so the state bean is created even when the
                // method then returns true.
                Object current = stateBeansFactory.getBean(beanName);
                if (!active.containsBean(beanName)) {
                    LOGGER.info("Bean {0} is not available in the" +
                                " cache.", beanName);
                    return true;
                }
                Object cached = active.getBean(beanName);

                // Uses the bean's equals. A bean without its own equals counts as changed unless
                // both factories return the same instance.
                if (!current.equals(cached)) {
                    LOGGER.info("Bean {0} changed.", beanName);
                    return true;
                }
            }
        }

        return false;
    }
}
