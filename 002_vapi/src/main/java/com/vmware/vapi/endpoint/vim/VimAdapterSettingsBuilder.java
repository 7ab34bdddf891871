/*
 * Works out the VIM service URI, the connection limit and a client configuration, and registers
 * them with the vCenter service id as singletons in a Spring context. buildInitial computes
 * everything fresh. rebuild reads the earlier beans from the active factory, recomputes, keeps the
 * old URI if lookup fails, and reports CHANGED only when the URI or the limit differs. A URI from
 * the properties wins; otherwise the URI comes from the Lookup Service registration of the local
 * vCenter. buildInitial always uses cfgFactory and the failure paths use health, so both setters
 * must be called before either build method.
 */
package com.vmware.vapi.endpoint.vim;

import com.vmware.vapi.endpoint.cis.criteria.CisSearchCriteria;
import com.vmware.vapi.endpoint.cis.criteria.EndpointTypeIdCriteria;
import com.vmware.vapi.endpoint.cis.ls.CompositeLsSearchCriteria;
import com.vmware.vapi.endpoint.cis.ls.LookupServiceClientWrapper;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.props.EndpointInstanceSettings;
import com.vmware.vapi.state.StateBuilder;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.vmomi.client.ClientConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;

public class VimAdapterSettingsBuilder implements StateBuilder {
    /**
     * Endpoint type id used to pick the VIM endpoints out of the vCenter's Lookup Service
     * registration.
     */
    private static final String VIM_EP_TYPE = "com.vmware.vim";
    private static final Logger LOGGER = Logger
            .get(VimAdapterSettingsBuilder.class);
    private HttpClientConfigFactory cfgFactory;
    private HealthStatusCollector health;

    /**
     * Any ConfigurationException propagates here, including a missing lsWrapper bean, which is
     * checked before the configured URI is read.
     */
    @Override
    public void buildInitial(GenericApplicationContext context)
            throws ConfigurationException {
        Info info = getWrapper(context).getLocalVirtualCenter();
        URI vimSvcUri = getVimServiceUri(context, info);
        int maxConns = getPropsHelper(context).getVimServiceMaxConnections();
        LOGGER.debug(
                "VIM service URI = {0}. Max connections to VIM service = {1}.",
                vimSvcUri, maxConns);
        ClientConfiguration vlsiCfg = createClientConfig(context, maxConns);
        registerSingletons(context, info, vimSvcUri, maxConns, vlsiCfg);
    }

    @Override
    public RebuildResult rebuild(BeanFactory active,
            GenericApplicationContext context) throws ConfigurationException {
        // These three beans must exist in the active factory, so rebuild only works after
        // buildInitial or an earlier rebuild has registered them.
        URI activeVimSvcUri = active.getBean("vimServiceUri", URI.class);
        Integer activeMaxConns = active.getBean("vimServiceMaxConnections",
                Integer.class);
        ClientConfiguration vlsiCfg = active.getBean("vlsiClientConfig",
                ClientConfiguration.class);

        // Stays null when the lookup fails, and registerSingletons then records an empty vCenter
        // service id.
        Info info = null;
        URI vimSvcUri;
        try {
            info = getWrapper(context).getLocalVirtualCenter();
            vimSvcUri = getVimServiceUri(context, info);
        } catch (ConfigurationException e) {
            // On failure, the last known URI is kept and the health state goes yellow, instead of
            // failing the whole rebuild.
            LOGGER.error(e,
                    "Cannot properly initialize VIM service URI, using already known {0}.",
                    activeVimSvcUri);
            health.yellow("com.vmware.vapi.endpoint.cis.failedToRetrieveVimSvcUri");
            vimSvcUri = activeVimSvcUri;
        }

        PropertiesConfigurationHelper propsHelper = getPropsHelper(context);
        Integer maxConns = propsHelper.getVimServiceMaxConnections();

        // For example, the same URI with the limit going from 10 to 20 gives CHANGED and a new
        // client configuration. The same URI and the same limit give NONE, and the active
        // configuration is registered again.
        RebuildResult result = RebuildResult.NONE;
        if (!activeVimSvcUri.equals(vimSvcUri)) {
            LOGGER.debug("VIM service URI has changed ({0}).", vimSvcUri);
            result = RebuildResult.CHANGED;
        }

        if (!activeMaxConns.equals(maxConns)) {
            LOGGER.debug(
                    "Max number of connections to VIM service has changed ({0}).",
                    maxConns);
            // The configuration is recreated only when the limit changes; a changed URI alone
            // keeps the active configuration object.
            vlsiCfg = createClientConfig(context, maxConns);
            result = RebuildResult.CHANGED;
        }

        // Registration runs whatever the result, so the new context always carries all four beans.
        registerSingletons(context, info, vimSvcUri, maxConns, vlsiCfg);
        return result;
    }

    @Override
    public String name() {
        return "vim-adapter-settings-builder";
    }

    public void setHttpClientConfigFactory(
            HttpClientConfigFactory httpClientConfigFactory) {
        this.cfgFactory = httpClientConfigFactory;
    }

    public void setHealthStatusCollector(HealthStatusCollector healthStatusCollector) {
        this.health = healthStatusCollector;
    }

    /**
     * Registers under the names that rebuild later reads back from the active factory, so the
     * names must match in both places.
     */
    private void registerSingletons(GenericApplicationContext context,
            Info info, URI vimSvcUri, int maxConns, ClientConfiguration vlsiConfig) {
        String vimSvcId = info != null ? info.getServiceId() : "";
        ConfigurableListableBeanFactory registry = context.getBeanFactory();
        registry.registerSingleton("vCenterServiceID", vimSvcId);
        registry.registerSingleton("vimServiceUri", vimSvcUri);
        registry.registerSingleton("vimServiceMaxConnections", maxConns);
        registry.registerSingleton("vlsiClientConfig", vlsiConfig);
    }

    private ClientConfiguration createClientConfig(
            GenericApplicationContext context, Integer maxConns) {
        KeyStore trustStore = getTrustStore(context);
        ClientConfiguration vlsiCfg = cfgFactory.createClientConfig(
                maxConns.intValue(), trustStore);
        return vlsiCfg;
    }

    /**
     * The trust store comes from the endpointInstanceSettings bean of the given context.
     */
    private KeyStore getTrustStore(GenericApplicationContext context) {
        EndpointInstanceSettings settings = context.getBean(
                "endpointInstanceSettings", EndpointInstanceSettings.class);
        KeyStore trustStore = settings.getTrustStore();
        return trustStore;
    }

    private PropertiesConfigurationHelper getPropsHelper(
            GenericApplicationContext stateBeansContext) {
        PropertiesConfigurationHelper helper = stateBeansContext.getBean(
                "propertiesHelper", PropertiesConfigurationHelper.class);
        return helper;
    }

    /**
     * Only when the properties give no URI is the Lookup Service asked.
     */
    private URI getVimServiceUri(GenericApplicationContext context,
            Info info) throws ConfigurationException {
        URI vimSvcUri = getPropsHelper(context).getVimServiceUri();
        if (vimSvcUri == null) {
            LOGGER.debug("VIM service URI not found in config file."
                    + "Using Lookup Service instead");
            LookupServiceClientWrapper wrapper = getWrapper(context);
            vimSvcUri = lookupVimSvcUri(wrapper, info);
        }
        return vimSvcUri;
    }

    URI lookupVimSvcUri(LookupServiceClientWrapper wrapper,
            Info info) throws ConfigurationException {
        Collection<Endpoint> endpoints = getVimEndpoints(wrapper, info);
        String vimSvcUriStr;
        if (endpoints.isEmpty()) {
            LOGGER.info("No VIM service registration found in Lookup Service");
            return createUri("http:///");
        } else if (endpoints.size() > 1) {
            // This placeholder has no /sdk suffix, so the check below also rejects it and sets the
            // yellow health state.
            vimSvcUriStr = "http:///";
            LOGGER.warn(
                    "Incorrect number {0} of VIM services found from LS.",
                    endpoints.size());
        } else {
            Endpoint vimService = endpoints.iterator().next();
            if (vimService.getUrl() == null) {
                LOGGER.warn("URI for VIM service endpoint {0} is null.",
                        vimService.getEndpointType());
                health.yellow("com.vmware.vapi.endpoint.cis.failedToRetrieveVimSvcUri");
                throw new ConfigurationException(
                        "Failed to derive VIM service URI.");
            }

            vimSvcUriStr = vimService.getUrl().toString();
        }

        // Only an URL ending with /sdk is accepted; anything else is replaced
        // by an empty URI.
        if (vimSvcUriStr.endsWith("/sdk")) {
            vimSvcUriStr = vimSvcUriStr.concat("/vimService");
        } else {
            vimSvcUriStr = "http:///";
            LOGGER.debug("VIM service URI does not end with /sdk.");
            health.yellow("com.vmware.vapi.endpoint.cis.failedToRetrieveVimSvcUri");
        }

        LOGGER.debug("VIM service URI is {0}", vimSvcUriStr);
        return createUri(vimSvcUriStr);
    }

    /**
     * Wraps URISyntaxException in ConfigurationException, so callers deal with one exception type.
     */
    private URI createUri(String vimSvcUriStr) throws ConfigurationException {
        try {
            return new URI(vimSvcUriStr);
        } catch (URISyntaxException e) {
            String msg = MessageFormat.format(
                    "Can't create VIM service URI from {0}.", vimSvcUriStr);
            LOGGER.error(e, msg);
            throw new ConfigurationException(msg, e);
        }
    }

    /**
     * A null registration returns an empty list without a query, so lookupVimSvcUri falls back to
     * the placeholder URI.
     */
    protected Collection<Endpoint> getVimEndpoints(
            LookupServiceClientWrapper wrapper, Info service)
            throws ConfigurationException {
        if (service == null) {
            return Collections.emptyList();
        }
        // Keeps only the registration's endpoints whose type id is VIM_EP_TYPE.
        CompositeLsSearchCriteria criteria = new CompositeLsSearchCriteria();
        CisSearchCriteria<Endpoint> epCriteria = new EndpointTypeIdCriteria(
                Collections.singleton(VIM_EP_TYPE));
        criteria.setSvcEndpointCriteria(epCriteria);

        return wrapper.applyCriteria(criteria, service);
    }

    /**
     * Throws instead of returning null when lsWrapper is absent. This aborts buildInitial, and in
     * rebuild it triggers the fallback to the active URI.
     */
    private LookupServiceClientWrapper getWrapper(BeanFactory beans)
            throws ConfigurationException {
        if (!beans.containsBean("lsWrapper")) {
            throw new ConfigurationException(
                    "There is no initialized lookup service client. "
                    + "Cannot initialize VIM service URI.");
        }

        return beans.getBean("lsWrapper", LookupServiceClientWrapper.class);
    }
}
