/*
 * Gives typed access to the beans of a Spring BeanFactory, mostly by the names in StateBeansNames.
 * Each public accessor calls one of the two package-private getBean overloads: by name and type,
 * or by type alone. Because the accessors all route through these overloads, a subclass such as
 * CachedBeanFinder changes how every lookup behaves by overriding just the two of them.
 */
package com.vmware.vapi.endpoint.state;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.endpoint.api.DispatchingVapiConnector;
import com.vmware.vapi.endpoint.cis.AbstractStsConfigurator;
import com.vmware.vapi.endpoint.cis.ls.LookupServiceClientWrapper;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.props.EndpointInstanceSettings;
import com.vmware.vapi.endpoint.sso.SsoSettings;
import com.vmware.vapi.endpoint.sso.context.SsoUtil;
import com.vmware.vapi.endpoint.sso.context.StsFacade;
import com.vmware.vapi.metadata.ComponentInfoResult;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;

/**
 * Provides methods which wrap the bean finding functionality of the bean
 * factory.
 */
public class BeanFinder {

    /**
     * Supplies every bean returned here; the finder keeps no state of its own beyond this
     * reference.
     */
    private final BeanFactory factory;

    public BeanFinder(BeanFactory factory) {
        this.factory = factory;
    }

    public LookupServiceClientWrapper lsClient() throws BeansException {
        return getBean(StateBeansNames.LS_WRAPPER,
                       LookupServiceClientWrapper.class);
    }

    /**
     * Returned as an array of registration infos, so the bean registered under this name must
     * itself be an array of that type.
     */
    public ServiceRegistration.Info[] virtualCenterSvcInfos()
            throws BeansException {
        return getBean(StateBeansNames.VAPI_PROVIDERS_INFO,
                       ServiceRegistration.Info[].class);
    }

    public ApiProvider endpointAggregator() throws BeansException {
        return getBean(StateBeansNames.ENDPOINT_AGGREGATOR, ApiProvider.class);
    }

    public EndpointInstanceSettings instanceSettings() throws BeansException {
        return getBean(StateBeansNames.ENDPOINT_INSTANCE_SETTINGS,
                       EndpointInstanceSettings.class);
    }

    public Executor ssoExecutor() throws BeansException {
        return getBean(StateBeansNames.SSO_EXECUTOR, Executor.class);
    }

    /**
     * Looked up by type only, so it fails if the factory holds no SecurityTokenService or more
     * than one, whatever the STS_SERVICE name refers to.
     */
    public SecurityTokenService stsService() throws BeansException {
        return getBean(SecurityTokenService.class);
    }

    public StsFacade localStsFacade() throws BeansException {
        return getBean(StateBeansNames.LOCAL_STS_FACADE, StsFacade.class);
    }

    /**
     * Also looked up by type only, with no bean name involved.
     */
    public DispatchingVapiConnector vapiConnector() throws BeansException {
        return getBean(DispatchingVapiConnector.class);
    }

    @SuppressWarnings({"restriction", "unchecked"})
    public Map<String, ComponentInfoResult> productInfo()
            throws BeansException {
        // Only the raw Map type is checked at lookup, so the key and value types are not verified;
        // a wrongly typed entry shows up as a ClassCastException only when a caller reads it.
        Map<String, ComponentInfoResult> r = getBean(StateBeansNames.PRODUCT_INFO, Map.class);
        return r;
    }

    @SuppressWarnings({ "unchecked", "restriction" })
    public Map<String, ApiProvider> urlToApiProviderMap() throws BeansException {
        // Same unchecked raw-Map lookup as productInfo: nothing confirms that the values are
        // ApiProvider instances.
        Map<String, ApiProvider> r = getBean(StateBeansNames.MAP_URL_TO_APIPROVIDER,
                       Map.class);
        return r;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Collection<SsoSettings>> multiDomainSsoSettings() {
        // The nested Collection<SsoSettings> value type is not checked either; only the Map type
        // is.
        return getBean(StateBeansNames.MULTI_DOMAIN_SSO_SETTINGS,
                       Map.class);
    }

    public PropertiesConfigurationHelper props() {
        return getBean(StateBeansNames.PROPERTIES_HELPER,
                       PropertiesConfigurationHelper.class);
    }

    public SsoUtil ssoUtil() {
        return getBean(StateBeansNames.SSO_UTIL, SsoUtil.class);
    }

    public SamlToken samlToken() {
        return getBean(StateBeansNames.SAML, SamlToken.class);
    }

    public AtomicReference<SamlToken> samlTokenHolder() {
        // The raw AtomicReference class is passed, so the SamlToken type of the held value is not
        // verified here.
        return getBean(StateBeansNames.SAML_TOKEN_HOLDER,
                       AtomicReference.class);
    }

    public AbstractStsConfigurator.ConnectedSts stsConnCache() {
        return getBean(StateBeansNames.STS_CONN_CACHE,
                       AbstractStsConfigurator.ConnectedSts.class);
    }

    <T> T getBean(String name,
                  Class<T> requiredType) throws BeansException {
        // Spring throws a BeansException if no bean has this name or the bean is not of
        // requiredType, so a call either returns a bean or fails.
        return (T) factory.getBean(name, requiredType);
    }

    <T> T getBean(Class<T> requiredType) throws BeansException {
        // Fails when no bean, or more than one bean, matches requiredType.
        return (T) factory.getBean(requiredType);
    }
}
