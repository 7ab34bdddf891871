package com.vmware.vapi.endpoint.diagnostic;

import com.vmware.vapi.endpoint.cis.NodeTypeUtil;
import com.vmware.vapi.endpoint.cis.ls.LookupServiceClientWrapper;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.diagnostic.impl.TelemetryDataSender;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.state.StateBuilder;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.util.Locale;
import java.util.Properties;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.SingletonBeanRegistry;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Build telemetry settings using the information fetched from LookupService
 * (endpoint service registration) and the configuration (instance id
 * specified in localProperties).
 *
 */
public class TelemetryStateBuilder implements StateBuilder {

    /**
     * Build and rebuild never throw out of this class. Every failure is caught and logged through
     * this logger.
     */
    private final static Logger LOGGER = Logger.get(TelemetryStateBuilder.class);

    /**
     * {@inheritDoc}
     * <p>
     * Instantiate initial telemetry settings or keep the current ones if
     * building of rebuilding them has failed. In case telemetry settings were
     * built then make sure TelemetrySender receives them.
     */
    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext) {
        try {
            // Any lookup service or configuration failure lands in the catch below. When that
            // happens nothing is registered in the state context for this build.
            TelemetrySettings settings = buildTelemetrySettings(stateBeansContext);
            LOGGER.info("Initial telemetry settings {0}", settings);
            // Partial settings are registered too, so later rebuilds can always read a
            // "telemetrySettings" bean from the active factory.
            registerTelemetrySetting(settings, stateBeansContext);

            // The sender only ever receives fully configured settings. A partial result is
            // registered but is not pushed.
            if (!settings.isFullyConfigured()) {
                return;
            }

            updateTelemetrySender(stateBeansContext, settings);
        } catch (Exception ex) {
            // If telemetry settings creation has failed then keep the current ones.
            LOGGER.warn(ex, "Telemetry configuration initial build failed!");
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Check if telemetry settings are missing and either try to set them or
     * set default. In case telemetry settings were built then make sure
     * TelemetrySender receives the newly built settings.
     */
    @Override
    public RebuildResult rebuild(BeanFactory active,
                                 GenericApplicationContext stateBeansContext) {
        try {
            // If the active factory has no "telemetrySettings" bean, Spring throws here. The catch
            // then returns NONE without registering anything.
            TelemetrySettings activeSettings =
                active.getBean("telemetrySettings", TelemetrySettings.class);
            // Complete settings are carried over to the new state context unchanged, with no
            // further lookup service call.
            if (activeSettings.isFullyConfigured()) {
                LOGGER.trace("Telemetry settings are already available {0}", activeSettings);
                registerTelemetrySetting(activeSettings, stateBeansContext);
                return RebuildResult.NONE;
            }

            TelemetrySettings settings = buildTelemetrySettings(stateBeansContext);
            if (!settings.isFullyConfigured()) {
                LOGGER.info("Telemetry settings are not fully ready {0}", settings);
                // The previous active settings are carried over, and the freshly built partial
                // ones are discarded.
                registerTelemetrySetting(activeSettings, stateBeansContext);
                return RebuildResult.NONE;
            }

            LOGGER.info("Telemetry settings are ready {0}.", settings);
            registerTelemetrySetting(settings, stateBeansContext);

            updateTelemetrySender(stateBeansContext, settings);

            // CHANGED is returned only on the step from not fully configured to fully configured.
            return RebuildResult.CHANGED;
        } catch (Exception ex) {
            // If telemetry settings creation has failed then keep the current ones.
            LOGGER.warn(ex, "Telemetry configuration rebuild failed!");
            // NONE is returned even if the settings were already registered before the failure,
            // for example when updating the sender throws.
            return RebuildResult.NONE;
        }
    }

    @Override
    public String name() {
        return "telemetry-state-builder";
    }

    /**
     * Register fully or partially configured {@link TelemetrySettings} to
     * spring state context.
     */
    private void registerTelemetrySetting(TelemetrySettings settings,
                                          GenericApplicationContext stateBeansContext) {
        SingletonBeanRegistry stateBeansRegistry = stateBeansContext.getBeanFactory();
        // A singleton name can be registered only once per registry. Each path therefore calls
        // this at most once, and only against a fresh state context.
        stateBeansRegistry.registerSingleton("telemetrySettings", settings);
    }

    /**
     * Build telemetry settings based on the instance ID specified in
     * localProperties and the information fetched from lookup service.
     *
     * @param stateBeansContext bean context with all spring managed objects
     * @return fully built or default telemetry settings.
     * @throws ConfigurationException if the lookup service information
     *         cannot be obtained.
     */
    private TelemetrySettings buildTelemetrySettings(GenericApplicationContext stateBeansContext)
        throws ConfigurationException {

        PropertiesConfigurationHelper propsHelper = newPropertiesHelper(stateBeansContext);

        LookupServiceClientWrapper lsWrapper =
            stateBeansContext.getBean("lsWrapper",
                                      LookupServiceClientWrapper.class);

        // The endpoint may be null. It is then passed on as a null URL string, and the instance ID
        // may be null as well.
        URI endpoint = lsWrapper.getLocalTelemetryEndpoint();
        String instanceId = findInstanceId(lsWrapper, propsHelper);
        return new TelemetrySettings(
                                     instanceId,
                                     endpoint != null ? endpoint.toString() : null);
    }

    private String findInstanceId(LookupServiceClientWrapper lsWrapper, PropertiesConfigurationHelper propsHelper)
        throws ConfigurationException {
        NodeTypeUtil util = new NodeTypeUtil();
        // Management and embedded nodes use the local vCenter service ID. Every other node type
        // uses the endpoint instance ID from the local properties.
        switch (util.getNodeType()) {
        case MANAGEMENT:
        case EMBEDDED:
            return getLocalVcenterGuid(lsWrapper);
        default:
            return getEndpointInstanceId(propsHelper);
        }
    }

    private String getLocalVcenterGuid(LookupServiceClientWrapper lsWrapper)
        throws ConfigurationException {
        ServiceRegistration.Info info = lsWrapper.getLocalVirtualCenter();
        // With no local vCenter registration the instance ID is null rather than an error.
        if (info == null) {
            return null;
        }
        String instanceId = info.getServiceId();
        if (instanceId != null) {
            // Upper-casing uses a fixed locale, so the ID does not vary with the JVM default
            // locale.
            instanceId = instanceId.toUpperCase(Locale.US);
            LOGGER.debug("Using vCenter service ID for telemetry instance ID: {0}", instanceId);
        }
        return instanceId;
    }

    private String getEndpointInstanceId(PropertiesConfigurationHelper propsHelper) {
        String instanceId = propsHelper.getEndpointInstanceId();
        LOGGER.debug("Using vAPI Endpoint service ID for telemetry instance ID: {0}", instanceId);
        return instanceId;
    }

    /**
     * Apply current telemetry settings to TelemetryDataSender
     */
    private void updateTelemetrySender(GenericApplicationContext stateBeansContext,
                                       TelemetrySettings settings) {
        TelemetryDataSender telemetrySender = fetchTelemetrySender(stateBeansContext);
        telemetrySender.applyTelemetrySettings(settings);
    }

    /**
     * Find the spring managed {@link TelemetryDataSender} object in the
     * provided context.
     */
    private TelemetryDataSender fetchTelemetrySender(GenericApplicationContext stateBeansContext) {
        return stateBeansContext.getBean("telemetrySender", TelemetryDataSender.class);
    }

    /**
     * Create PropertiesConfigurationHelper object
     */
    private PropertiesConfigurationHelper newPropertiesHelper(GenericApplicationContext stateBeansContext) {
        Properties localProperties = stateBeansContext.getBean("localProperties", Properties.class);
        return new PropertiesConfigurationHelper(localProperties);
    }

    /**
     * Helper method that strips off site prefix, turning '<siteId>:<ip>'
     * into '<ip>'.
     */
    static String stripSitePrefix(String prefixed) {
        int colonIndex = prefixed.indexOf(':');
        if (colonIndex < 0) {
            return prefixed;
        }
        return prefixed.substring(colonIndex + 1);
    }
}
