/*
 * Exports selected beans from a separate XML-defined Spring context into the shared state-beans
 * context as singletons. With rebuildIfNeeded off, the beans are created once on the first
 * buildInitial, kept in a local cache and re-registered from it on every later build or rebuild.
 * With it on, buildInitial always recreates them. In that mode rebuild recreates them only when
 * StateUtils reports that the context changed, and otherwise copies the current instances from the
 * active bean factory. Rebuild reports no change in either mode.
 */
package com.vmware.vapi.endpoint.props;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.state.StateUtils;
import com.vmware.vapi.state.StateBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.SingletonBeanRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class ConfigurationUtilitiesBuilder implements StateBuilder {
    private static final Logger LOGGER = Logger.get(ConfigurationUtilitiesBuilder.class);

    private String name;
    private String[] configLocations;
    private String[] exportedBeans;
    private StateUtils stateUtils;
    private boolean rebuildIfNeeded;
    private Map<String, Object> localCache;

    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext) throws Exception {
        LOGGER.debug("buildInitial");
        // The cache is filled only when rebuildIfNeeded is off, so with it on this branch runs on
        // every call.
        if (rebuildIfNeeded || localCache == null) {
            LOGGER.trace("Initial configuration from spring");
            doConfig(stateBeansContext);
            if (!rebuildIfNeeded) {
                // Cache only if not ask for rebuild
                LOGGER.trace("Saving configuration to local cache");
                // Reads the beans back from stateBeansContext, where doConfig has just registered
                // them under their exported names.
                copyToLocalCache(stateBeansContext);
            }
        } else {
            // Fill from the local cache.
            LOGGER.trace("Build intial from local cache");
            copyFromLocalCache(stateBeansContext.getBeanFactory());
        }
        LOGGER.debug("buildInitial done.");
    }

    @Override
    public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext) throws Exception {
        // Never reassigned, so rebuild returns NONE on every path.
        RebuildResult rebuilt = RebuildResult.NONE;
        LOGGER.debug("rebuild");
        if (rebuildIfNeeded) {
            if (stateUtils.contextChanged(stateBeansContext, active)) {
                LOGGER.trace("Context changed - need to recreated the beans");
                doConfig(stateBeansContext);
            } else {
                LOGGER.trace("Context not changed - Loading the beans from the old context.");
                copyBeans(stateBeansContext.getBeanFactory(), active);
            }
        } else {
            LOGGER.trace("Loading the beans from the old context.");
            // Depends on an earlier buildInitial in this mode having filled localCache.
            copyFromLocalCache(stateBeansContext.getBeanFactory());
        }
        LOGGER.debug("rebuild done.");
        return rebuilt;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * @param stateUtils the stateUtils to set
     */
    public void setStateUtils(StateUtils stateUtils) {
        this.stateUtils = stateUtils;
    }

    public void setRebuildIfNeeded(boolean rebuildIfNeeded) {
        this.rebuildIfNeeded = rebuildIfNeeded;
    }

    public void setConfigLocations(String[] configLocations) {
        this.configLocations = configLocations;
    }

    public void setExportedBeans(String[] exportedBeans) {
        this.exportedBeans = exportedBeans;
    }

    /**
     * The new context uses the state-beans context as its parent, so beans defined in
     * configLocations can refer to state beans.
     */
    protected AbstractApplicationContext createApplicationContext(ApplicationContext stateBeansContext) {
        return new ClassPathXmlApplicationContext(configLocations, stateBeansContext);
    }

    private void doConfig(GenericApplicationContext stateBeansContext) {
        // The child context is closed once the exported instances have been registered in the
        // destination; only those instances are kept after it.
        try (AbstractApplicationContext context = createApplicationContext(stateBeansContext)) {
            copyBeans(stateBeansContext.getBeanFactory(), context);
        }
    }

    private void copyBeans(SingletonBeanRegistry destination, BeanFactory source) {
        // Only the names listed in exportedBeans are copied; any other bean of the source context
        // stays behind.
        for (String name : exportedBeans) {
            destination.registerSingleton(name, source.getBean(name));
        }
    }

    private void copyFromLocalCache(SingletonBeanRegistry destination) {
        for (Map.Entry<String, Object> entry : localCache.entrySet()) {
            destination.registerSingleton(entry.getKey(), entry.getValue());
        }
    }

    private void copyToLocalCache(BeanFactory source) {
        // Filled once per instance; a second call leaves the first snapshot in place and only logs
        // a warning.
        if (localCache == null) {
            LOGGER.debug("Storing singleton objects to local cache");
            localCache = new HashMap<>();
            for (String name : exportedBeans) {
                localCache.put(name, source.getBean(name));
            }
        } else {
            LOGGER.warn("Attempt to re-write the local cache.");
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // rebuildIfNeeded is a primitive that defaults to false, and localCache is built lazily,
        // so neither is checked.
        Objects.requireNonNull(configLocations);
        Objects.requireNonNull(exportedBeans);
        Objects.requireNonNull(name);
        Objects.requireNonNull(stateUtils);
    }
}
