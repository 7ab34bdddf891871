/*
 * Assembles an HTTP streaming servlet whose JSON requests pass through a signature verification
 * step before reaching the given API provider. The trust chain used for verification is read
 * through a supplier that refreshes the cache first. The verifying processor is the only entry in
 * the JSON processor list handed to the server connection, and the servlet receives a fixed async
 * timeout.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.cis.authn.json.RetryJsonSignatureVerificationProcessor;
import com.vmware.vapi.cis.util.RefreshableCache;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.protocol.RequestProcessor;
import com.vmware.vapi.protocol.server.msg.json.JsonServerConnection;
import com.vmware.vapi.protocol.server.rpc.http.MediaTypeResolver;
import com.vmware.vapi.protocol.server.rpc.http.impl.HttpStreamingServlet;
import com.vmware.vapi.protocol.server.rpc.http.impl.MediaTypeResolverImpl;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Factory class to create a {@link HttpStreamingServlet} with JSON signature verification.
 */
public class HttpStreamingServletFactory {
    private static final Logger LOGGER = Logger.get(HttpStreamingServletFactory.class);

    /**
     * Passed unchanged to the servlet constructor and written to the debug log on each creation.
     */
    private static final long ASYNC_TIMEOUT = -1;

    /**
     * Creates a configured {@link HttpStreamingServlet}
     * @param apiProvider the {@link ApiProvider} that serves the requests
     * @param trustedCertificatesCache {@link RefreshableCache} of {@link StsTrustChain}
     * @return newly configured {@link HttpStreamingServlet}
     */
    HttpStreamingServlet createHttpStreamingServlet(ApiProvider apiProvider, RefreshableCache<StsTrustChain> trustedCertificatesCache) {
        // Each get refreshes the cache before reading it, so verification sees the newest trust
        // chain the cache can load at that moment, at the cost of a refresh per lookup.
        Supplier<StsTrustChain> certsSupplier = () -> {
            trustedCertificatesCache.refresh();
            return trustedCertificatesCache.get();
        };

        RequestProcessor signatureHandler = new RetryJsonSignatureVerificationProcessor(certsSupplier, 0);
        List<RequestProcessor> jsonProcessors = Arrays.asList(signatureHandler);

        // The resolver handles JSON media types only, routing them into a server connection that
        // runs the processor list before dispatching to apiProvider.
        MediaTypeResolver resolver = MediaTypeResolverImpl.newJsonResolver(new JsonServerConnection(apiProvider, jsonProcessors));
        LOGGER.debug("Trying to create http streaming servlet with asyncTimeout {0}.", ASYNC_TIMEOUT);
        return new HttpStreamingServlet(resolver, ASYNC_TIMEOUT);
    }
}
