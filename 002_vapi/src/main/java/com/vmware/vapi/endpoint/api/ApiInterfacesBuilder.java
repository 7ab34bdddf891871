/*
 * Rebuilds the connected-services map on each state build. It fetches the apiInterfacesFactory
 * bean from the new state context and decides whether the old connectedSvcs map from the active
 * bean factory may seed that factory. It then registers the factory's result under connectedSvcs
 * in the new context. The trust store comparison reads the keystores map and localProperties beans
 * from each side and picks the entry named by the endpoint trust store property.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.endpoint.common.KeystoreSettings;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.state.StateBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.SingletonBeanRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;

/**
 * This class is responsible for recreating the map of connected API services and
 * registering it as the "connectedSvcs" bean.
 * <p>
 * Connections from the previously active state are reused as a cache only when the
 * trust store settings have not changed; otherwise all connections are recreated.
 */
public class ApiInterfacesBuilder implements StateBuilder {

    private static final Logger LOGGER = Logger.get(ApiInterfacesBuilder.class);


    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext) throws Exception {
        LOGGER.debug("buildInitial()");
        // A fresh empty factory has neither a keystores nor a connectedSvcs bean, so the initial
        // build always starts with an empty cache.
        BeanFactory active = new DefaultListableBeanFactory();
        loadInterfaces(active, stateBeansContext);
    }

    @Override
    public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext)
            throws Exception {
        LOGGER.debug("rebuild()");
        loadInterfaces(active, stateBeansContext);
        return RebuildResult.NONE;
    }

    @Override
    public String name() {
        return "api-interfaces-builder";
    }

    private void loadInterfaces(BeanFactory active, GenericApplicationContext stateBeansContext) {
        ApiInterfacesFactory interfacesFactory = stateBeansContext.getBean("apiInterfacesFactory",
                ApiInterfacesFactory.class);

        Map<String, ConnectedApiService> interfacesCache = Collections.emptyMap();
        // With an empty cache the factory can neither reuse old providers by URL nor fall back to
        // old interface lists, so every connection is opened afresh.
        if (areTrustStoreSettingsSame(active, stateBeansContext)) {
            interfacesCache = getInterfacesCache(active);
        }

        Map<String, ConnectedApiService> result =
                interfacesFactory.createConnections(stateBeansContext, interfacesCache);

        SingletonBeanRegistry stateBeansRegistry = stateBeansContext.getBeanFactory();
        stateBeansRegistry.registerSingleton("connectedSvcs", result);
    }

    @SuppressWarnings("unchecked")
    private Map<String, ConnectedApiService> getInterfacesCache(BeanFactory active) {
        // A missing bean yields an empty cache instead of an error.
        if (active.containsBean("connectedSvcs")) {
            return (Map<String, ConnectedApiService>) active.getBean("connectedSvcs", Map.class);
        }
        return Collections.emptyMap();
    }

    private boolean areTrustStoreSettingsSame(BeanFactory active, GenericApplicationContext stateBeansContext) {
        KeystoreSettings original = getTrustStoreSettings(active);
        KeystoreSettings newSettings = getTrustStoreSettings(stateBeansContext);
        // Both settings missing gives true, and new missing but old present gives false. Otherwise
        // equals decides, so a non-null new value against a missing old one gives false.
        if (newSettings == null) {
            return original == null;
        }
        return newSettings.equals(original);
    }

    @SuppressWarnings("unchecked")
    private KeystoreSettings getTrustStoreSettings(BeanFactory context) {
        if (!context.containsBean("keystores")) {
            return null;
        }
        Map<String, KeystoreSettings> keystores = (Map<String, KeystoreSettings>) context.getBean(
                "keystores", Map.class);
        Properties properties = (Properties) context.getBean("localProperties", Properties.class);
        PropertiesConfigurationHelper helper = new PropertiesConfigurationHelper(properties);
        // Returns null when the configured trust store name has no entry in the keystores map,
        // which compares the same as having no keystores bean at all.
        return keystores.get(helper.getEndpointTrustStore());
    }

}
