/*
 * Connects to the local STS, obtains a SAML token and publishes the connection, token, STS service
 * and an StsFacade into each new state context, also pushing the token into the shared holder. The
 * initial build, and any rebuild with different endpoint instance settings or no cached
 * connection, configures from scratch and fails hard with an orange health entry. Otherwise the
 * cached stsConnectionCache is offered to the configurator, and a failure falls back to publishing
 * the cached connection. The new context must already contain ssoSettings, propertiesHelper,
 * endpointInstanceSettings, ssoUtil and ssoExecutor.
 */
package com.vmware.vapi.endpoint.cis;

import com.vmware.vapi.endpoint.cis.AbstractStsConfigurator.ConnectedSts;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.props.EndpointInstanceSettings;
import com.vmware.vapi.endpoint.sso.SsoSettings;
import com.vmware.vapi.endpoint.sso.context.SsoUtil;
import com.vmware.vapi.endpoint.sso.context.StsFacade;
import com.vmware.vapi.state.StateBuilder;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SamlTokenFactory;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;

public class StsBuilder implements StateBuilder {

    private static final Logger LOGGER = Logger.get(StsBuilder.class);
    private HealthStatusCollector collector;
    /**
     * Held outside this class as well; publish overwrites it on each call, including when the
     * cached connection is republished on fallback.
     */
    private AtomicReference<SamlToken> samlTokenHolder;
    /**
     * Passed to each StsFacade created in publish.
     */
    private SamlTokenFactory tokenFactory;

    @Override
    public void buildInitial(GenericApplicationContext ctxt) throws ConfigurationException {
        LOGGER.debug("Initial configuration");

        // A ConfigurationException from configuration propagates before anything is registered in
        // the context.
        configureNoCache(ctxt);
    }

    @Override
    public RebuildResult rebuild(BeanFactory active, GenericApplicationContext ctxt) throws ConfigurationException {
        ConfigurableListableBeanFactory newCfg = ctxt.getBeanFactory();
        boolean useCache = calculateUseCached(active, newCfg);
        if (!useCache) {
            // A full reconfiguration is reported as CHANGED without comparing against the earlier
            // connection.
            configureNoCache(ctxt);
            return RebuildResult.CHANGED;
        }
        LocalStsConfigurator configurator = getConfigurator(ctxt);
        Collection<SsoSettings> stsEndpoints = Collections.singleton(getSsoSettings(ctxt));

        // Reaching this point means calculateUseCached found stsConnectionCache in the active
        // factory, so this lookup has a bean to return.
        ConnectedSts cache = getCachedSettings(active);
        ConnectedSts result;
        try {
            // The configurator receives the cached connection along with the single SSO endpoint;
            // its result is published first and only then compared with the cache.
            result = configurator.configure(stsEndpoints, cache);
            publish(newCfg, result);
            return isSameStsConfig(cache, result) ? RebuildResult.NONE : RebuildResult.CHANGED;
        } catch (ConfigurationException e) {
            // On failure the cached connection is republished into the new context and NONE is
            // returned, so dependents keep the last working token while health turns orange.
            LOGGER.warn(e, "Error connecting to STS and acquiring token for local domain. Will fallback to last "
                    + "known good config on STS {0}", cache.getEndpoint());
            publish(newCfg, cache);
            this.collector.orange("com.vmware.vapi.endpoint.cis.failedToLoginInSso");
            return RebuildResult.NONE;
        }
    }

    private boolean isSameStsConfig(ConnectedSts cached, ConnectedSts result) {
        // Both the endpoint and the token must be equal; a new token from the same endpoint counts
        // as a change.
        return result.getEndpoint().equals(cached.getEndpoint())
                && result.getToken().equals(cached.getToken());
    }

    private ConnectedSts getCachedSettings(BeanFactory active) {
        ConnectedSts cache = active.getBean("stsConnectionCache", AbstractStsConfigurator.ConnectedSts.class);
        return cache;
    }

    @Override
    public String name() {
        return "sts-builder";
    }

    /**
     * Set the collector to be user.
     *
     * @param collector to use.
     */
    public void setCollector(HealthStatusCollector collector) {
        this.collector = collector;
    }

    /**
     * Set the Saml token holder to use.
     *
     * @param samlTokenHolder to use.
     */
    public void setSamlTokenHolder(AtomicReference<SamlToken> samlTokenHolder) {
        this.samlTokenHolder = samlTokenHolder;
    }

    public void setTokenFactory(SamlTokenFactory tokenFactory) {
        this.tokenFactory = tokenFactory;
    }

    private LocalStsConfigurator getConfigurator(BeanFactory beans) throws ConfigurationException {
        PropertiesConfigurationHelper props = getPropsHelper(beans);
        // The token lifespans come from properties, while the instance settings and ssoUtil come
        // from the same state factory.
        return new LocalStsConfigurator(
                props.getTokenMinimalLifespan(),
                props.getTokenRequestedLifespan(),
                getEpSettings(beans),
                getSsoUtil(beans)
        );
    }

    private void configureNoCache(GenericApplicationContext ctxt) throws ConfigurationException {
        LocalStsConfigurator configurator = getConfigurator(ctxt);
        Collection<SsoSettings> stsEndpoints = Collections.singleton(getSsoSettings(ctxt));
        ConnectedSts result;
        try {
            result = configurator.configure(stsEndpoints);
        } catch (ConfigurationException e) {
            this.collector.orange("com.vmware.vapi.endpoint.cis.failedToLoginInSso");
            throw e;
        }
        publish(ctxt.getBeanFactory(), result);
    }

    private void publish(ConfigurableListableBeanFactory newCfg, ConnectedSts result) {
        // The whole connection is registered as stsConnectionCache so that the next rebuild can
        // read it back from the active factory.
        newCfg.registerSingleton("stsConnectionCache", result);
        SamlToken token = result.getToken();
        newCfg.registerSingleton("samlToken", token);
        newCfg.registerSingleton("stsService", result.getSts());
        // Each publish builds a new facade over the connection's STS, using the ssoExecutor bean
        // of the new context.
        StsFacade stsFacade = new StsFacade(result.getSts(), getStsExecutor(newCfg), tokenFactory);
        newCfg.registerSingleton("localStsFacade", stsFacade);
        // The shared holder is updated only after all beans have been registered.
        samlTokenHolder.set(token);
    }

    private Executor getStsExecutor(BeanFactory beans) {
        return beans.getBean("ssoExecutor", Executor.class);
    }

    private SsoSettings getSsoSettings(BeanFactory beans) {
        return beans.getBean("ssoSettings", SsoSettings.class);
    }

    private EndpointInstanceSettings getEpSettings(BeanFactory beans) {
        return beans.getBean("endpointInstanceSettings", EndpointInstanceSettings.class);
    }

    private PropertiesConfigurationHelper getPropsHelper(BeanFactory beans) {
        return beans.getBean("propertiesHelper", PropertiesConfigurationHelper.class);
    }

    public SsoUtil getSsoUtil(BeanFactory beans) {
        return beans.getBean("ssoUtil", SsoUtil.class);
    }

    private boolean calculateUseCached(BeanFactory active, BeanFactory stateBeansFactory) {
        // When the active factory has no endpointInstanceSettings, this is null, and by the equals
        // contract the comparison below is false, which forces a fresh configuration.
        EndpointInstanceSettings oldEpSettings = active.containsBean("endpointInstanceSettings")
                ? getEpSettings(active) : null;
        EndpointInstanceSettings newEndpointSettings = getEpSettings(stateBeansFactory);
        boolean useCache = active.containsBean("stsConnectionCache")
                && newEndpointSettings.equals(oldEpSettings);
        return useCache;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Throws NullPointerException naming the first declared field that is still null, so the
        // collector, token holder and token factory must all be set.
        for (Field f : getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }
}
