package com.vmware.vapi.endpoint.cis;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.endpoint.common.EndpointConfiguration;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;
import com.vmware.vapi.endpoint.vapi.context.SessionManagerFacadeImpl;
import com.vmware.vapi.endpoint.vapi.context.SessionManagerFacadeProxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServlet;

public class Publisher {

    private static final Logger LOGGER = Logger.get(Publisher.class);

    private final AtomicReference<EndpointConfiguration> confRef;
    /**
     * This map stores pairs &lt;ServletName, Servlet&gt; which are not
     * published yet.
     * Servlets are added to this map when pushed to ths class. In case
     * the publish method is called to publish the servlets, all servlets from
     * this map are published.
     * When reset is called, the map is cleared.
     */
    private final Map<String, HttpServlet> notPublishedServlets;
    private volatile SessionManagerFacadeImpl sessionManagerFacadeImpl;
    private final SessionManagerFacadeProxy sessionManagerFacadeProxy;

    public Publisher(AtomicReference<EndpointConfiguration> confRef,
                     SessionManagerFacadeProxy sessionManagerFacadeProxy) {
        this.notPublishedServlets = new HashMap<>();

        this.confRef = confRef;
        this.sessionManagerFacadeProxy = sessionManagerFacadeProxy;
        this.sessionManagerFacadeImpl = new SessionManagerFacadeImpl();
    }

    /**
     * Pushed servlets pile up until their names cover every name in the active configuration. Only
     * then do all of them replace it together. For example, with active {a, b}, pushing a does not
     * publish, and pushing b next publishes {a, b}. Extra names are published too. An empty active
     * configuration publishes on the first push.
     */
    public void publish(String servletName, HttpServlet servlet) {
        LOGGER.trace("Publishing servlet {0}", servletName);
        this.notPublishedServlets.put(servletName, servlet);

        Map<String, HttpServlet> activeServlets = this.confRef.get()
                .getServlets();

        LOGGER.trace("Active servlets = {0}, notPublished={1}", activeServlets.keySet(), this.notPublishedServlets.keySet());
        // Check whether this servlet is needed to be published
        boolean needsPublish = this.notPublishedServlets.keySet()
                .containsAll(activeServlets.keySet());
        if (needsPublish) {
            LOGGER.debug("Publishing servlets {0}.", this.notPublishedServlets.keySet());
            // The pending map is copied so that later pushes or a reset do not change the
            // published configuration.
            Map<String, HttpServlet> servletsCopy = new HashMap<>(this.notPublishedServlets);
            EndpointConfiguration conf = new EndpointConfiguration(Collections.unmodifiableMap(servletsCopy));
            this.confRef.set(conf);
            // The session task monitor is needed only for the context of the VAPI servlet.
            if (this.notPublishedServlets.containsKey("vapi-servlet")) {
                LOGGER.debug("Starting the session monitoring task.");
                // This hands over the same instance that updateMapUrlToApiProvider and
                // updateSecuritySchemeProvider modify.
                this.sessionManagerFacadeProxy.setSessionManagerFacadeImpl(this.sessionManagerFacadeImpl);
            } else {
                LOGGER.debug("No need to start the monitoring task - the VAPI servlet is not published.");
            }
        } else {
            LOGGER.debug("No need to publish, there are active servlets which are not created by the current configuration");
        }
    }

    /**
     * Only the pending servlets are dropped. The published configuration stays in the reference.
     */
    public void reset() {
        LOGGER.trace("reset called.");
        this.notPublishedServlets.clear();
    }

    /**
     * Update the mapping from endpoint URL to forwarding {@link ApiProvider}.
     *
     * @param mapUrlToApiProvider Map from endpoint URL to {@link ApiProvider} forwarding all calls to that URL.
     */
    public void updateMapUrlToApiProvider(Map<String, ApiProvider> mapUrlToApiProvider) {
        this.sessionManagerFacadeImpl.setMapUrlToApiProvider(mapUrlToApiProvider);
    }

    /**
     * Update the {@link SecuritySchemeProvider} used to extract the fields of the
     * {@link com.vmware.vapi.core.ExecutionContext.SecurityContext}.
     *
     * @param securitySchemeProvider new provider to be used.
     */
    public void updateSecuritySchemeProvider(SecuritySchemeProvider securitySchemeProvider) {
        this.sessionManagerFacadeImpl.setSecuritySchemeProvider(securitySchemeProvider);
    }
}
