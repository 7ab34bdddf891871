/*
 * Publishes one HTTP streaming servlet per configured provider. For each VapiServletConfiguration
 * it looks up the named ApiProvider bean in the state context and pairs it with the shared
 * trusted-certificates cache. It builds a servlet through the injected factory and hands it to the
 * Publisher under that configuration's servlet key. Initial build and rebuild do identical work,
 * so every rebuild publishes freshly built servlets taken from the new state context. The
 * publisher, servlet factory and configuration list must all be injected before either build
 * method runs, or the first use of a missing one fails.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.cis.util.RefreshableCache;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vapi.endpoint.cis.Publisher;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.protocol.server.rpc.http.impl.HttpStreamingServlet;
import com.vmware.vapi.state.StateBuilder;

import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Defines the logic to create the runtime required for defining VAPI
 * HttpStreamingServlets for all on-boarded VAPI providers. The associated
 * HttpStreamingServlet runtimes get published to the service container
 */
public class VApiServletBuilder implements StateBuilder {

    private final static Logger LOGGER = Logger.get(VApiServletBuilder.class);
    // constants to identify vapi servlet beans.
    public final static String VAPI_SERVLET_KEY   = "vapi-servlet";
    public final static String VAPI_SERVLET_PUBLIC_KEY = "vapi-servlet-public";

    /**
     * publisher used to publish runtime.
     */
    private Publisher publisher;
    private HttpStreamingServletFactory streamingServletFactory;
    private List<VapiServletConfiguration> servletConfigurations;

    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext) throws Exception {
        LOGGER.debug("buildInitial started...");
        doCreateVApi(stateBeansContext);
        LOGGER.debug("buildInitial finished.");
    }

    @Override
    public RebuildResult rebuild(BeanFactory active,
                                 GenericApplicationContext stateBeansContext) throws Exception {
        LOGGER.debug("rebuild started...");
        // The active factory is never consulted: servlets are always rebuilt from the new state
        // context, and NONE is returned whatever changed between states.
        doCreateVApi(stateBeansContext);
        LOGGER.debug("rebuild finished.");
        return RebuildResult.NONE;
    }

    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public String name() {
        return "vapi-servlet-builder";
    }

    public void setStreamingServletFactory(
            HttpStreamingServletFactory streamingServletFactory) {
        this.streamingServletFactory = streamingServletFactory;
    }

    public void setServletConfigurations(List<VapiServletConfiguration> servletConfigurations) {
        this.servletConfigurations = servletConfigurations;
    }


    /**
     * The trust-chain cache is fetched once and shared by every servlet built in this pass. If the
     * cache bean or any provider bean is missing, getBean throws, and servlets published earlier
     * in the loop stay published. An empty configuration list publishes nothing.
     */
    void doCreateVApi(BeanFactory stateBeansFactory) {
        RefreshableCache<StsTrustChain> trustChainCache =
                stateBeansFactory.getBean("trustedCertificatesCache", RefreshableCache.class);
        for (VapiServletConfiguration configuration : servletConfigurations) {
            ApiProvider apiProvider =
                    stateBeansFactory.getBean(configuration.getProviderName(), ApiProvider.class);

            HttpStreamingServlet vapiServlet =
                            streamingServletFactory.createHttpStreamingServlet(
                                    apiProvider,
                                    trustChainCache);
            // Publish order follows the list order; two configurations with the same servlet key
            // simply produce two publish calls with that key.
            publisher.publish(configuration.getServletKey(), vapiServlet);
        }
    }

    /**
     * Pairs a publish key with the name of the ApiProvider bean to serve under it; both strings
     * are used as given, with no null or duplicate checks.
     */
    public static class VapiServletConfiguration {

        private String servletKey;
        private String providerName;

        public VapiServletConfiguration(String servletKey,
                                        String providerName) {
            this.servletKey = servletKey;
            this.providerName = providerName;
        }

        public String getServletKey() {
            return servletKey;
        }

        public String getProviderName() {
            return providerName;
        }
    }
}
