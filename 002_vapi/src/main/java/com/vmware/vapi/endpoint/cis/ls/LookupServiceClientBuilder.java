/*
 * Builds the Lookup Service connection once and publishes it to each state context handed in by
 * the builder framework. On the first build it resolves the service address, creates the VMOMI
 * client, the ServiceRegistration stub and a LookupServiceClientWrapper, then registers all three
 * as singletons; a rebuild registers those same instances again without reconnecting. The address
 * comes from the properties helper and falls back to the local AFD service. certificateUtil must
 * be injected before the first build, and afterPropertiesSet enforces that; afClient is optional.
 */
package com.vmware.vapi.endpoint.cis.ls;

import com.vmware.af.VmAfClient;
import com.vmware.af.VmAfClientNativeException;
import com.vmware.vapi.endpoint.config.CertificateUtil;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.props.EndpointInstanceSettings;
import com.vmware.vapi.state.StateBuilder;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.lookup.client.LookupUtil;
import com.vmware.vim.lookup.client.tool.util.Version;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Objects;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Initializes the Lookup Service client using settings from either
 * properties or AFD LS API.
 */
public class LookupServiceClientBuilder implements StateBuilder, InitializingBean {

    /**
     * Managed object identifier of the ServiceRegistration stub.
     */
    private static final String SERVICE_REG_MOID = "ServiceRegistration";

    private Logger LOGGER = Logger.get(LookupServiceClientBuilder.class);
    /**
     * These three objects are created together on the first build and shared by every later build
     * and rebuild.
     */
    private Client lsClient;
    private ServiceRegistration serviceRegistration;
    private LookupServiceClientWrapper lsWrapper;
    private CertificateUtil certificateUtil;
    private VmAfClient afClient;

    /**
     * {@inheritDoc}
     */
    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext) throws Exception {
        // Only the first call connects; later calls skip straight to registration with the
        // existing instances.
        if (lsClient == null) {
            LOGGER.debug("Initializing Lookup Service client");
            initLSClient(stateBeansContext);
        }
        // Registration runs on every build, so the given context always receives the three beans
        // even when the client already exists.
        registerLSClient(stateBeansContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext) throws Exception {
        // Rebuilding never reconnects to the Lookup Service; the same client, stub and wrapper are
        // put into the new context and no further action is reported.
        registerLSClient(stateBeansContext);
        return RebuildResult.NONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String name() {
        return "lookup-service-client-builder";
    }

    public void setCertificateUtil(CertificateUtil certificateUtil) {
        this.certificateUtil = certificateUtil;
    }

    public void setAfClient(VmAfClient afClient) {
        this.afClient = afClient;
    }

    private void registerLSClient(GenericApplicationContext context) {
        ConfigurableListableBeanFactory beans = context.getBeanFactory();
        // Spring's registerSingleton rejects a name already bound in the same factory, so each
        // context can receive these beans only once.
        beans.registerSingleton("lsClient", lsClient);
        beans.registerSingleton("serviceRegistration", serviceRegistration);
        beans.registerSingleton("lsWrapper", lsWrapper);
    }

    @SuppressWarnings("boxing")
    private void initLSClient(GenericApplicationContext stateBeansContext) throws ConfigurationException {
        // Resolving the address may throw IllegalStateException when the AFD fallback fails, which
        // aborts the whole build.
        URI lsAddress = getLSAddress(stateBeansContext);

        // The context must already contain the endpointInstanceSettings bean; its trust store
        // validates the server certificate of the Lookup Service.
        EndpointInstanceSettings endpointSettings = stateBeansContext.getBean("endpointInstanceSettings",
                EndpointInstanceSettings.class);

        // trust store
        KeyStore trustStore = endpointSettings.getTrustStore();

        lsClient = buildLSClient(lsAddress, trustStore);

        // The stub is bound to the client built just above, so the client must exist first.
        serviceRegistration = LookupUtil.createStub(lsClient, ServiceRegistration.class, SERVICE_REG_MOID);
        PropertiesConfigurationHelper propsConfig = stateBeansContext.getBean("propertiesHelper",
                PropertiesConfigurationHelper.class);
        String[] vcVersions = propsConfig.getSupportedVcVersions();
        lsWrapper = new LookupServiceClientWrapper(serviceRegistration, endpointSettings.getLduId(), certificateUtil,
                vcVersions);
        // The inverse of the isLocal property: when isLocal is false, the wrapper rewrites
        // endpoints on this node to their local URL attribute.
        lsWrapper.setUseLocalUris(useLocalUri(stateBeansContext));
    }

    private boolean useLocalUri(GenericApplicationContext ctx) {
        com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper props = ctx.getBean("propertiesHelper",
                PropertiesConfigurationHelper.class);
        return !props.isLocal();
    }

    private URI getLSAddress(GenericApplicationContext stateBeansContext) throws ConfigurationException {
        URI fromConfig = getLSFromConfig(stateBeansContext);
        // A URI from configuration wins; AFD is consulted only when getLsUri returns null.
        return fromConfig != null ? fromConfig : getLSAddressFromAFD();
    }

    private URI getLSAddressFromAFD() {
        URI newValue = null;
        // An injected AFD client is preferred; otherwise one is created for localhost on each
        // call.
        VmAfClient afd = afClient != null ? afClient : new VmAfClient("localhost");
        try {
            newValue = new URI(afd.getLSLocation());
            LOGGER.trace("Acquired lookup service URL from afd {0}.", newValue);
        } catch (VmAfClientNativeException | URISyntaxException e) {
            LOGGER.warn("Failed to acquire lookup service URL from afd.");
            // Both a native AFD failure and an unparseable location become an unchecked exception,
            // so no client is built without an address.
            throw new IllegalStateException("Failed to acquire lookup service URL from afd", e);
        }
        return newValue;
    }

    private URI getLSFromConfig(GenericApplicationContext context) throws ConfigurationException {
        com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper props = context.getBean("propertiesHelper",
                PropertiesConfigurationHelper.class);
        URI fixedLookupServiceAddress = props.getLsUri();
        return fixedLookupServiceAddress;
    }

    private Client buildLSClient(URI uri, KeyStore trustStore) {
        try {
            HttpClientConfiguration config = HttpClientConfiguration.Factory.newInstance();
            HttpConfiguration httpConfig = new HttpConfigurationImpl();
            httpConfig.setTrustStore(trustStore);
            config.setHttpConfiguration(httpConfig);
            boolean useSiteAffinity = true;

            // The client is created with site affinity enabled and Lookup Service API version 4.0
            // fixed.
            Client client = LookupUtil.createVmomiClient(uri, config, useSiteAffinity, Version.Version4_0);
            return client;
        } catch (URISyntaxException e) {
            LOGGER.error(e, "Cannot crate Lookup Service client");
            throw new IllegalStateException("Cannot create lookup service client", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after injection; a missing certificateUtil fails here rather than
        // later inside the wrapper constructor.
        Objects.requireNonNull(certificateUtil, "certificateUtil");
    }

}
