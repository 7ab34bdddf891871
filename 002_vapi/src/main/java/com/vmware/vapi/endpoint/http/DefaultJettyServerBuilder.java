/*
 * Builds a DefaultJettyServer for an endpoint and gives it its request filters, reading the limits
 * from the "localProperties" bean. A Jetty DoSFilter rate limiter is added only when both global
 * rate settings are non-zero, and a RequestSizeFilter is always added after it. startServer starts
 * the Jetty server only if it is not already running.
 */
package com.vmware.vapi.endpoint.http;

import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.vmomi.server.http.Filter;
import com.vmware.vim.vmomi.server.http.Server;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.servlets.DoSFilter;
import org.springframework.beans.factory.BeanFactory;

public class DefaultJettyServerBuilder extends BaseServerBuilder {
    /**
     * Five hours in milliseconds (5 × 60 × 60 × 1000 = 18,000,000), passed to DoSFilter as
     * maxRequestMs.
     */
    private static final Integer DEFAULT_REQUEST_TIMEOUT_MS = 5 * 60 * 60 * 1000;
    private static final Logger LOGGER = Logger.get(DefaultJettyServerBuilder.class);
    /**
     * Init parameter names read by Jetty's DoSFilter.
     */
    private static final String MAX_REQUESTS_PER_S_INIT_PARAM = "maxRequestsPerSec";
    private static final String DELAY_MS_INIT_PARAM = "delayMs";
    private static final String THROTTLED_REQUESTS_INIT_PARAM = "throttledRequests";
    private static final String MAX_WAIT_INIT_PARAM = "maxWaitMs";
    private static final String THROTTLE_MS_INIT_PARAM = "throttleMs";
    private static final String MAX_REQUEST_MS_INIT_PARAM = "maxRequestMs";
    private static final String INSERT_HEADERS_INIT_PARAM = "insertHeaders";
    private static final String TRACK_SESSIONS_INIT_PARAM = "trackSessions";
    private static final String REMOTE_PORT_INIT_PARAM = "remotePort";

    @Override
    protected Server createServerImpl(HttpEndpointSettings endpoint, String name, BeanFactory stateBeansFactory) {
        // The bean factory must hold a Properties bean named "localProperties", because every
        // filter limit below comes from it.
        final Properties localProperties = stateBeansFactory.getBean("localProperties", Properties.class);
        final PropertiesConfigurationHelper properties = new PropertiesConfigurationHelper(localProperties);
        DefaultJettyServer jettyServer = new DefaultJettyServer(name, endpoint);

        final List<com.vmware.vim.vmomi.server.http.Filter> filters = new LinkedList<>();
        // When present, the rate limiter goes first in the filter list, ahead of the size filter.
        final Filter dosFilter = createDosFilter(properties);
        if (dosFilter != null) {
            filters.add(dosFilter);
        }

        final int largeRequestMinSizeBytes = properties.getLargeRequestMinSizeBytes();
        final int largeRequestMaxSizeBytes = properties.getLargeRequestMaxSizeBytes();
        int maxAllowedLargeRequestsCount = properties.getMaxAllowedLargeRequestsCount();
        int concurrentLargeRequestsCount = properties.getConcurrentLargeRequestsCount();
        int allowedLargeRequestsWaitTime = properties.getAllowedLargeRequestsWaitTime();
        int concurrentLargeRequestsWaitTime = properties.getConcurrentLargeRequestsWaitTime();
        // The size filter is always installed, with all six large-request limits taken from the
        // properties.
        final com.vmware.vim.vmomi.server.http.Filter requestSizeFilter = createFilterImpl(
                new RequestSizeFilter(largeRequestMinSizeBytes, largeRequestMaxSizeBytes, maxAllowedLargeRequestsCount,
                        concurrentLargeRequestsCount, allowedLargeRequestsWaitTime, concurrentLargeRequestsWaitTime)
        );
        filters.add(requestSizeFilter);
        // Replaces the server's filter set. This must happen before start, because init reads the
        // filters only once.
        jettyServer.setFilters(filters.toArray(new Filter[filters.size()]));

        return jettyServer;
    }


    @Override
    protected void startServer(HttpEndpointSettings e, Server server) throws Exception {
        DefaultJettyServer jettyServer = (DefaultJettyServer) server;
        // Starts Jetty only when it is not running, so a repeated call just logs and returns.
        if (!jettyServer.getServer().isRunning()) {
            LOGGER.trace("Starting {0} endpoint {1}.", e.isSecure() ? "HTTPS" : "HTTP", e);
            jettyServer.start();
        } else {
            LOGGER.trace("Jetty is already running on {0}:{1}", e.getHost(), e.getPort());
        }
    }

    Filter createDosFilter(PropertiesConfigurationHelper properties) {
        final int requestRateCount = properties.getGlobalRequestRateCount();
        final int requestRateInterval = properties.getGlobalRequestRateInterval();
        final int delayMs = properties.getGlobalRequestRateDelayMs();
        final int maxWaitMs = properties.getGlobalRequestRateMaxWaitMs();
        final int throttleMs = properties.getGlobalRequestRateThrottleMs();
        final int throttledRequests = properties.getGlobalRequestRateThrottledRequests();
        final boolean insertHeaders = properties.getGlobalRequestRateInsertHeaders();
        // A count or interval of zero turns rate limiting off, and no DoS filter is added.
        if (requestRateCount == 0 || requestRateInterval == 0) {
            return null;
        } else {
            // The count divided by the interval, rounded up: for example, 100 over 60 gives
            // ceil(1.67) = 2, which is written as maxRequestsPerSec.
            final Integer allowedPerSecond = new Double(Math.ceil((double) requestRateCount / requestRateInterval)).intValue();
            final DoSFilter jettyDosFilter = new DoSFilter();
            final com.vmware.vim.vmomi.server.http.Filter dosFilter = createFilterImpl(jettyDosFilter);
            // The parameters are written into the map that the filter wrapper returns, and that
            // map becomes the DoSFilter's init parameters.
            final Map<String, String> filterInitParameters = dosFilter.getInitParameters();
            filterInitParameters.put(MAX_REQUESTS_PER_S_INIT_PARAM, allowedPerSecond.toString());
            filterInitParameters.put(DELAY_MS_INIT_PARAM, Integer.toString(delayMs));
            filterInitParameters.put(MAX_WAIT_INIT_PARAM, Integer.toString(maxWaitMs));
            filterInitParameters.put(THROTTLE_MS_INIT_PARAM, Integer.toString(throttleMs));
            filterInitParameters.put(THROTTLED_REQUESTS_INIT_PARAM, Integer.toString(throttledRequests));
            filterInitParameters.put(INSERT_HEADERS_INIT_PARAM, Boolean.toString(insertHeaders));
            // Requests are tracked by session, and the remote port is not used to tell clients
            // apart.
            filterInitParameters.put(TRACK_SESSIONS_INIT_PARAM, "true");
            filterInitParameters.put(REMOTE_PORT_INIT_PARAM, "false");
            filterInitParameters.put(MAX_REQUEST_MS_INIT_PARAM, DEFAULT_REQUEST_TIMEOUT_MS.toString());
            return dosFilter;
        }
    }

}
