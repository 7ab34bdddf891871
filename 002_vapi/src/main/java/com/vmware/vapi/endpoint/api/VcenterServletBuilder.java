/*
 * Publishes a single HTTP streaming servlet for the shim under the fixed key vcenter-servlet. Each
 * build first delegates to the injected shim builder with the same arguments, then builds the
 * servlet. It looks up the shimLocalProvider bean and the trusted-certificates cache in the state
 * context, wraps them in a servlet through the factory, and publishes it. The delegate must
 * therefore be able to run against the same state context, and the publisher, factory and shim
 * builder must all be injected before building.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.cis.util.RefreshableCache;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vapi.endpoint.cis.Publisher;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.protocol.server.rpc.http.impl.HttpStreamingServlet;
import com.vmware.vapi.state.StateBuilder;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Defines the logic to create the runtime required for defining a VAPI
 * HttpStreamingServlet for the shim service. The associated
 * HttpStreamingServlet runtimes gets published to the service container
 */
public class VcenterServletBuilder implements StateBuilder {

    private final static Logger LOGGER = Logger.get(VcenterServletBuilder.class);
    public final static String VCENTER_SERVLET_KEY = "vcenter-servlet";

    /**
     * publisher used to publish runtime.
     */
    private Publisher publisher;
    private HttpStreamingServletFactory streamingServletFactory;
    private StateBuilder vcenterApiShimBuilder;

    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext)
            throws Exception {
        LOGGER.debug("buildInitial started...");
        // The shim builder runs before the servlet is created, so anything it registers in the
        // state context is already present when the bean lookups below run.
        vcenterApiShimBuilder.buildInitial(stateBeansContext);
        doCreateVcenter(stateBeansContext);
        LOGGER.debug("buildInitial finished.");
    }

    @Override
    public RebuildResult rebuild(BeanFactory active,
                                 GenericApplicationContext stateBeansContext)
            throws Exception {
        LOGGER.debug("rebuild started...");
        // The shim builder's own RebuildResult is not used; this method reports NONE in every
        // case.
        vcenterApiShimBuilder.rebuild(active, stateBeansContext);
        doCreateVcenter(stateBeansContext);
        LOGGER.debug("rebuild finished.");
        return RebuildResult.NONE;
    }

    /**
     * Injects the {@link Publisher}
     *
     * @param publisher publisher
     */
    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public String name() {
        return "vapi-vcenter-servlet-builder";
    }

    /**
     * Injects the {@link HttpStreamingServletFactory}
     *
     * @param streamingServletFactory streamingServletFactory bean
     */
    public void setStreamingServletFactory(
            HttpStreamingServletFactory streamingServletFactory) {
        this.streamingServletFactory = streamingServletFactory;
    }

    /**
     * Injects the vCenter api shim builder
     *
     * @param vcenterApiShimBuilder vcenterApiShimBuilder
     */
    public void setvCenterApiShimBuilder(StateBuilder vcenterApiShimBuilder) {
        this.vcenterApiShimBuilder = vcenterApiShimBuilder;
    }

    /**
     * The provider bean name is fixed, so exactly one servlet is published per build. A missing
     * shimLocalProvider or trustedCertificatesCache bean makes getBean throw before anything is
     * published.
     */
    private void doCreateVcenter(BeanFactory stateBeansFactory) {
        RefreshableCache<StsTrustChain> trustChainCache =
                stateBeansFactory.getBean("trustedCertificatesCache", RefreshableCache.class);

        ApiProvider apiProvider =
                stateBeansFactory.getBean("shimLocalProvider", ApiProvider.class);

        HttpStreamingServlet vapiServlet =
                streamingServletFactory.createHttpStreamingServlet(
                        apiProvider,
                        trustChainCache);
        publisher.publish(VCENTER_SERVLET_KEY, vapiServlet);

    }
}
