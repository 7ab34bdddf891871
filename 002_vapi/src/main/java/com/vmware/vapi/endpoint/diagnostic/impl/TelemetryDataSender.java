package com.vmware.vapi.endpoint.diagnostic.impl;

import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.diagnostic.TelemetrySettings;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.stats2.AgentData;
import com.vmware.vapi.stats2.Counter;
import com.vmware.vapi.stats2.Data;
import com.vmware.vapi.stats2.PostRestClient;
import com.vmware.vapi.stats2.RoutedRequestsCount;
import com.vmware.vapi.stats2.RoutedRequestsCounter;
import com.vmware.vapi.stats2.ServiceTracker;
import com.vmware.vapi.stats2.Statistic;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;

/**
 * Periodically (configured) collect telemetry data and invoke REST client to
 * push data to the specified telemetry endpoint.
 *
 */
public class TelemetryDataSender {

    private static final Logger LOGGER = Logger.get(TelemetryDataSender.class);
    /**
     * With endpoint E and collector C this gives "E?_c=C".
     */
    private static final String TELEMETRY_URL_TEMPLATE = "%s?_c=%s";

    private final String collectorId;

    private final ScheduledExecutorService executor;

    private final ServiceTracker serviceStatsTracker;
    private final Counter<AgentData> userAgentCounter;
    private final RoutedRequestsCounter routedRequestsCounter;

    /**
     * The field is volatile so the scheduler thread sees settings applied from another thread.
     */
    private volatile TelemetrySettings settings;

    /**
     * Constructor
     *
     * @param executor scheduler for datasend task
     * @param localProperties configuration properties
     * @param serviceStatsTracker service counters tracker
     * @param userAgentCounter user agent counter
     * @param routedRequestsCounter routed requests counter
     */
    public TelemetryDataSender(ScheduledExecutorService executor,
                               Properties localProperties,
                               ServiceTracker serviceStatsTracker,
                               Counter<AgentData> userAgentCounter,
                               RoutedRequestsCounter routedRequestsCounter) {
        Validate.notNull(executor);
        Validate.notNull(localProperties);
        Validate.notNull(serviceStatsTracker);
        Validate.notNull(userAgentCounter);
        Validate.notNull(routedRequestsCounter);

        this.executor = executor;
        this.serviceStatsTracker = serviceStatsTracker;
        this.userAgentCounter = userAgentCounter;
        this.routedRequestsCounter = routedRequestsCounter;

        PropertiesConfigurationHelper helper =
            new PropertiesConfigurationHelper(localProperties);
        this.collectorId = helper.getTelemetryCollectorId();
        // Scheduling starts in the constructor, and the first push happens one full period later,
        // not immediately.
        startPeriodicSendTask(helper.getTelemetrySendInterval());
    }

    /**
     * Start the periodic task to push telemetry data to the telemetry configured endpoint.
     *
     * @param periodInMinutes period at which to perform push to endpoint.
     */
    public void startPeriodicSendTask(int periodInMinutes) {
        // The task is scheduled only when this JVM system property is "true", ignoring case.
        // Otherwise this sender never pushes data.
        if (Boolean.getBoolean("enable.staging.telemetry")) {
            LOGGER.info("Starting periodic Telemetry data push");
            // A period of zero or less makes the executor throw. Each call schedules one more
            // task.
            this.executor.scheduleAtFixedRate(
                    new TelemetrySendTask(), periodInMinutes, periodInMinutes,
                    TimeUnit.MINUTES);
        }
    }

    /**
     * Change telemetry settings in run-time.
     *
     * @param settings telemetry settings data
     */
    public void applyTelemetrySettings(TelemetrySettings settings) {
        // Null or partial settings are ignored and the previous ones stay. Once set, the settings
        // are never cleared.
        if (settings != null && settings.isFullyConfigured()) {
            this.settings = settings;
        }
    }

    class TelemetrySendTask implements Runnable {

        @Override
        public void run() {
            if (settings == null) {
                LOGGER.debug("Telemetry settings are not available. Cannot send data.");
                return;
            }

            // Counters are reset before sending, so the stats from this period are lost if the
            // push fails.
            List<Data> operationStats = serviceStatsTracker.resetAndGet();
            List<AgentData> agentStats = userAgentCounter.resetAndGet();
            RoutedRequestsCount routedCount = routedRequestsCounter.resetAndGet();

            try (PostRestClient restClient = new PostRestClient(buildTelemetryUrl(), settings.getInstanceId())) {
                Statistic stats = new Statistic(operationStats, agentStats, routedCount);
                restClient.send(stats);
                LOGGER.debug("Telemetry data push task is done");
            } catch (IOException | RuntimeException ex) {
                // NOTE: Exceptions must be logged and confined in the task so
                // when the task is run by the executor then this exception will
                // not propagate to the executor and kill it.
                LOGGER.debug(ex, "Telemetry data push task failed!");
            }
        }

        /**
         * Build the telemetry data push endpoint URL. Endpoint URL is configured in
         * telemetry settings and the collector id for which the data is being pushed
         * to the endpoint is configured in local properties.
         *
         * @return endpoint URL for telemetry data push
         */
        String buildTelemetryUrl() {
            String result = String.format(TELEMETRY_URL_TEMPLATE, settings.getEndpointUrl(), collectorId);
            LOGGER.debug("Sending telemetry data to {0}", result);
            return result;
        }
    }
}
