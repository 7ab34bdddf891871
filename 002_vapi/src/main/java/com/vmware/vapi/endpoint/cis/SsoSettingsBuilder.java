/*
 * Produces the ssoSettings bean for each new state context. It combines the configured STS URL,
 * the external STS URL found through the lookup service wrapper, the trusted certificate cache and
 * the local flag. On the initial build a failure raises an orange health entry and aborts with
 * ConfigurationException. On a rebuild a failure raises a yellow entry and the active settings are
 * carried over, and equal settings are carried over as well, so only a real difference returns
 * CHANGED. The collector must be set before afterPropertiesSet.
 */
package com.vmware.vapi.endpoint.cis;

import com.vmware.vapi.cis.util.RefreshableCache;
import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vapi.endpoint.cis.ls.LookupServiceClientWrapper;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.sso.SsoSettings;
import com.vmware.vapi.state.StateBuilder;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Objects;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.SingletonBeanRegistry;
import org.springframework.context.support.GenericApplicationContext;

public class SsoSettingsBuilder implements StateBuilder {

    private static final Logger             LOGGER = Logger.get(SsoSettingsBuilder.class);

    /**
     * Health status collector.
     */
    private HealthStatusCollector           collector;

    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext) throws ConfigurationException, InterruptedException {
        // No active context - build new SSO settings.
        SingletonBeanRegistry stateBeansRegistry = stateBeansContext.getBeanFactory();
        // Any exception, including an InterruptedException, is logged and rethrown wrapped in
        // ConfigurationException, and nothing is registered.
        try {
            SsoSettings ssoSettings = ssoSettings(stateBeansContext);
            stateBeansRegistry.registerSingleton("ssoSettings", ssoSettings);
        } catch (Exception e) {
            LOGGER.error(e, "Failded to retrieve SSO settings.");
            this.collector.orange("com.vmware.vapi.endpoint.cis.failedToRetrieveSsoData");
            throw new ConfigurationException("Failed to retrieve SSO settings.", e);
        }
    }

    @Override
    public RebuildResult rebuild(BeanFactory active,
            GenericApplicationContext stateBeansContext)
            throws ConfigurationException, InterruptedException {
        SingletonBeanRegistry stateBeansRegistry = stateBeansContext.getBeanFactory();
        try {
            SsoSettings ssoSettings = ssoSettings(stateBeansContext);
            // The active factory must already hold ssoSettings from an earlier build, since
            // getBean is called unconditionally here.
            SsoSettings activeSsoSettings = active.getBean("ssoSettings", SsoSettings.class);
            if (activeSsoSettings.equals(ssoSettings)) {
                LOGGER.debug("SSO settings not changed.");
                // Reuse the active bean.
                stateBeansRegistry.registerSingleton("ssoSettings", activeSsoSettings);
                return RebuildResult.NONE;
            }
            LOGGER.debug("SSO settings changed {0}.", ssoSettings);
            stateBeansRegistry.registerSingleton("ssoSettings", ssoSettings);
            return RebuildResult.CHANGED;
        } catch (Exception e) {
            // A rebuild failure is not fatal: the active bean is registered again and NONE is
            // returned, so the endpoint keeps running on the last settings.
            LOGGER.error(e, "Failed to retrieve SSO settings. The cached one will be used.");
            this.collector.yellow("com.vmware.vapi.endpoint.cis.failedToRetrieveSsoData");
            // Use the cached one.
            stateBeansRegistry.registerSingleton("ssoSettings", active.getBean("ssoSettings"));
            return RebuildResult.NONE;
        }
    }

    @Override
    public String name() {
        return "cis-sso-settings-builder";
    }

    /**
     * Set the health status collector
     *
     * @param collector the health collector.
     */
    public void setCollector(HealthStatusCollector collector) {
        this.collector = collector;
    }

    /**
     * Reads every input from the given factory, so lsWrapper, propertiesHelper and
     * trustedCertificatesCache must already be registered in the new state context, otherwise
     * getBean throws.
     */
    SsoSettings ssoSettings(BeanFactory stateBeansFactory) throws InterruptedException, ConfigurationException {
        LookupServiceClientWrapper lsWrapper = stateBeansFactory.getBean("lsWrapper", LookupServiceClientWrapper.class);
        PropertiesConfigurationHelper props = stateBeansFactory.getBean("propertiesHelper", PropertiesConfigurationHelper.class);
        URL stsUrl = props.getStsUrl();
        URL externalStsUrl = lsWrapper.lookupExternalStsUrl();
        RefreshableCache<StsTrustChain> certsCache = stateBeansFactory.getBean("trustedCertificatesCache", RefreshableCache.class);
        // useSsl takes the value of isLocal, so a local configuration passes true.
        boolean useSsl = props.isLocal();
        return new SsoSettings(stsUrl, externalStsUrl, certsCache, useSsl);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Throws NullPointerException naming the first declared field that is still null; the
        // static logger is checked as well.
        for (Field f : getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }
}
