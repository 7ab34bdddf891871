package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.state.StateUtils;
import com.vmware.vapi.state.StateBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.SingletonBeanRegistry;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * State builder used to create the vCenter Spring application context.
 */
public class VcenterConfigurationBuilder implements StateBuilder,
                                                   InitializingBean {

    private final static Logger LOGGER = Logger
            .get(VcenterConfigurationBuilder.class);
    private String name;
    private String[] configLocations;
    private String[] exportedBeans;
    private StateUtils stateUtils;
    private boolean rebuildIfNeeded;
    private AbstractApplicationContext applicationContext;
    private Map<String, Object> localCache;

    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext)
            throws Exception {
        LOGGER.debug("buildInitial");
        doConfig(stateBeansContext);
        // With rebuildIfNeeded off, the exported beans are captured once here and every later
        // rebuild re-registers these same instances.
        if (!rebuildIfNeeded) {
            copyToLocalCache(stateBeansContext);
        }
        LOGGER.debug("buildInitial done.");
    }

    @Override
    public RebuildResult rebuild(BeanFactory active,
                                 GenericApplicationContext stateBeansContext)
            throws Exception {
        LOGGER.debug("rebuild");
        if (rebuildIfNeeded) {
            // Beans are re-created only when stateUtils reports a change. Otherwise the instances
            // registered in the previous active factory are carried over by name.
            if (stateUtils.contextChanged(stateBeansContext, active)) {
                LOGGER.trace("Context changed - need to recreated the beans");
                // A new child context is created with the new state context as its parent, so the
                // beans copied here are recreated.
                applicationContext = null;
                doConfig(stateBeansContext);
            } else {
                LOGGER.trace("Context not changed - Loading the beans from the old context.");
                copyBeans(stateBeansContext.getBeanFactory(), active);
            }
        } else {
            LOGGER.trace("Loading the beans from the old context.");
            // Relies on localCache having been filled by buildInitial with rebuildIfNeeded off.
            copyFromLocalCache(stateBeansContext.getBeanFactory());
        }
        LOGGER.debug("rebuild done.");
        return RebuildResult.NONE;
    }

    /**
     * Injects the builder name
     *
     * @param name builder name
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * Injects the {@link StateUtils} class which is used to detect context
     * changes.
     *
     * @param stateUtils StateUtils bean
     */
    public void setStateUtils(StateUtils stateUtils) {
        this.stateUtils = stateUtils;
    }

    /**
     * Injects the rebuildIfNeeded flag.
     *
     * @param rebuildIfNeeded rebuildIfNeeded flag
     */
    public void setRebuildIfNeeded(boolean rebuildIfNeeded) {
        this.rebuildIfNeeded = rebuildIfNeeded;
    }

    /**
     * Injects the vCenter configuration locations
     *
     * @param configLocations configuration locations
     */
    public void setConfigLocations(String[] configLocations) {
        this.configLocations = configLocations;
    }

    /**
     * Injects the exported beans
     *
     * @param exportedBeans list of exported beans
     */
    public void setExportedBeans(String[] exportedBeans) {
        this.exportedBeans = exportedBeans;
    }

    private void doConfig(GenericApplicationContext stateBeansContext) {
        // The child context is created when none exists, with the given state context as its
        // parent, so its XML can refer to state beans.
        if (applicationContext == null) {
            applicationContext = new ClassPathXmlApplicationContext(
                    configLocations, stateBeansContext);

        }
        copyBeans(stateBeansContext.getBeanFactory(), applicationContext);
    }

    private void copyBeans(SingletonBeanRegistry destination, BeanFactory source) {
        for (String name : exportedBeans) {
            // Each exported name must exist in source and must not yet be registered in
            // destination; Spring rejects a duplicate singleton name.
            destination.registerSingleton(name, source.getBean(name));
        }
    }

    private void copyFromLocalCache(SingletonBeanRegistry destination) {
        for (Map.Entry<String, Object> entry : localCache.entrySet()) {
            destination.registerSingleton(entry.getKey(), entry.getValue());
        }
    }

    private void copyToLocalCache(BeanFactory source) {
        // The cache is written only once. A second call logs a warning and keeps the first
        // snapshot.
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
        // name is returned by name() and stateUtils is needed by rebuild. configLocations and
        // exportedBeans are not checked here.
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(stateUtils, "stateUtils");
    }
}
