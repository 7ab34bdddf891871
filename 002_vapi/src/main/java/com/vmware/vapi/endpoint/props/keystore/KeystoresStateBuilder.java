/*
 * Builds a map of keystore settings from the "localProperties" bean, keyed and sorted by alias,
 * and registers it as the "keystores" singleton in the state context. buildInitial and rebuild
 * both build the map from the current properties. rebuild also compares the new map with the one
 * in the active bean factory to report whether anything differs. An unsupported keystore type
 * stops the build with a ConfigurationException.
 */
package com.vmware.vapi.endpoint.props.keystore;

import com.vmware.vapi.endpoint.common.JksKeystoreSettings;
import com.vmware.vapi.endpoint.common.KeystoreSettings;
import com.vmware.vapi.endpoint.common.VecsKeystoreSettings;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.state.StateBuilder;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Responsible to load keystore config properties and construct KeystoreSettings objects.
 */
public class KeystoresStateBuilder implements StateBuilder {

    private static final Logger LOGGER = Logger.get(KeystoresStateBuilder.class);

    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext) throws ConfigurationException {
        LOGGER.debug("buildInitial()");
        Properties props = stateBeansContext.getBean("localProperties", Properties.class);
        Map<String, KeystoreSettings> keystores = createKeystores(props);
        stateBeansContext.getBeanFactory().registerSingleton("keystores", keystores);
    }

    @Override
    public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext) throws Exception {
        LOGGER.debug("rebuild()");

        Properties props = stateBeansContext.getBean("localProperties", Properties.class);
        Map<String, KeystoreSettings> keystores = createKeystores(props);
        // The new map is registered before the comparison, so the new state context gets it even
        // when the result is NONE.
        stateBeansContext.getBeanFactory().registerSingleton("keystores", keystores);

        Map<String, KeystoreSettings> activeKeystores = active.getBean("keystores", Map.class);

        // Map.equals compares alias by alias using each settings object's equals. Adding or
        // removing an alias always yields CHANGED, while a changed value counts only as far as
        // those equals methods detect it.
        if (activeKeystores.equals(keystores)) {
            LOGGER.debug("Keystores not changed.");
            return RebuildResult.NONE;
        }
        LOGGER.debug("Keystores changed {0}.", keystores);
        return RebuildResult.CHANGED;
    }

    @Override
    public String name() {
        return "keystore-builder";
    }

    Map<String, KeystoreSettings> createKeystores(Properties props) throws ConfigurationException {
        PropertiesConfigurationHelper propsHelper = new PropertiesConfigurationHelper(props);

        String[] keystoreNames = propsHelper.parseKeystoresNames();
        // A TreeMap keeps aliases in sorted order, and a duplicate alias overwrites the earlier
        // entry.
        Map<String, KeystoreSettings> keystores = new TreeMap<>();

        for (String alias : keystoreNames) {
            KeystoreSettings keystore = null;
            String keystoreType = propsHelper.getKeystoreType(alias);

            // Type matching is case-sensitive. "JKS" reads a file path and password, "VKS" reads
            // only a store name, and any other value, null included, throws.
            if ("JKS".equals(keystoreType)) {
                JksKeystoreSettings jksKeystore = new JksKeystoreSettings();
                jksKeystore.setPath(propsHelper.getKeystoreFilePath(alias));
                jksKeystore.setPassword(propsHelper.getKeystorePassword(alias));
                keystore = jksKeystore;
            } else if ("VKS".equals(keystoreType)) {
                VecsKeystoreSettings vecsKeystore = new VecsKeystoreSettings();
                vecsKeystore.setName(propsHelper.getVecsKeystoreName(alias));
                keystore = vecsKeystore;
            } else {
                throw new ConfigurationException(MessageFormat.format(
                        "Unsupported keystore type {0}",
                        keystoreType));
            }

            keystores.put(alias, keystore);
            LOGGER.debug("Result keystore is {0}", keystore);
        }

        return keystores;
    }
}
