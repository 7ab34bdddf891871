/*
 * Registers metadata with a monitor for the endpoint itself, a shim service and every connected
 * backend service, then publishes the connections whose registration succeeded as a bean. The
 * initial build and each rebuild both first point the connection provider at the context's
 * DispatchingVapiConnector and then run the same synchronization. The endpoint's own metadata
 * comes from a fixed list of bundled files. Spring's afterPropertiesSet stops initialization when
 * the monitor or connection provider was not injected.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.endpoint.config.FeatureStateSwitch;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.metadata.util.EndpointProtocolConnectionProvider;
import com.vmware.vapi.endpoint.metadata.util.MetadataMonitor;
import com.vmware.vapi.state.StateBuilder;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;

/**
 * {@link StateBuilder} implementation that takes care of metadata registration for all backend services.
 * After service connections are configured, this builder will sync metadata with {@link MetadataMonitor}.
 * The services, metadata for which had been successfully registered, are published as the
 * "metadataEnabledSvcs" bean.
 */
public class MetadataSynchronizationBuilder implements StateBuilder, InitializingBean {

    private final static Logger LOGGER = Logger.get(MetadataSynchronizationBuilder.class);
    /**
     * Consulted on each sync to decide whether the endpoint's bundled metadata is included.
     */
    private FeatureStateSwitch fss = new FeatureStateSwitch();
    static final ApiService ENDPOINT_METADATA;
    private static final String ENDPOINT_SERVICE_ID = "endpoint-service";
    private static final String ENDPOINT_SET = "endpoint-metadata";
    private static final String NAVIGATION_SET = "navigation-metadata";
    private static final String COMMON_SET = "common-metadata";
    private static final String VCENTER_SET = "vcenter-metadata";
    private static final String OAUTH2_SET = "oauth2-metadata";

    static {
        // Each source gives a kind, a metadata service, a file and the set it belongs to; one file
        // can be listed under two services, as the navigation and oauth2 files are.
        List<MetadataSource> metadataSources4EndpointService = Arrays.asList(
                new MetadataSource("FILE", "com.vmware.vapi.metadata.authentication",
                        "metadata/com.vmware.cis_authentication.json", ENDPOINT_SET),
                new MetadataSource("FILE", "com.vmware.vapi.metadata.cli",
                        "metadata/com.vmware.cis_cli.json", ENDPOINT_SET),
                new MetadataSource("FILE", "com.vmware.vapi.metadata.metamodel",
                        "metadata/com.vmware.cis_metamodel.json", ENDPOINT_SET),
                new MetadataSource("FILE", "com.vmware.vapi.metadata.routing",
                        "metadata/com.vmware.cis_routing.json", COMMON_SET),
                new MetadataSource("FILE", "com.vmware.vapi.metadata.privilege",
                        "metadata/com.vmware.cis_authorization.json", ENDPOINT_SET),
                new MetadataSource("FILE", "com.vmware.vapi.metadata.authentication",
                        "rest.navigation.json", NAVIGATION_SET),
                new MetadataSource("FILE", "com.vmware.vapi.metadata.metamodel",
                        "rest.navigation.json", NAVIGATION_SET),
                new MetadataSource("FILE", "com.vmware.vapi.metadata.authentication",
                        "metadata/com.vmware.vapi_authentication.json", COMMON_SET),
                new MetadataSource("FILE", "com.vmware.vapi.metadata.cli",
                        "metadata/com.vmware.vapi_cli.json", COMMON_SET),
                new MetadataSource("FILE", "com.vmware.vapi.metadata.metamodel",
                        "metadata/com.vmware.vapi_metamodel.json", COMMON_SET),
                new MetadataSource("FILE", "com.vmware.vapi.metadata.authentication",
                        "metadata/com.vmware.vapi.vcenter_authentication.json", VCENTER_SET),
                new MetadataSource("FILE", "com.vmware.vapi.metadata.cli",
                        "metadata/com.vmware.vapi.vcenter_cli.json", VCENTER_SET),
                new MetadataSource("FILE", "com.vmware.vapi.metadata.metamodel",
                        "metadata/com.vmware.vapi.vcenter_metamodel.json", VCENTER_SET),
                new MetadataSource("FILE", "com.vmware.vapi.metadata.routing",
                        "metadata/com.vmware.vapi.vcenter_routing.json", VCENTER_SET),
                new MetadataSource("FILE", "com.vmware.vapi.metadata.cli",
                        "metadata/com.vmware.oauth2_metadata.json", OAUTH2_SET),
                new MetadataSource("FILE", "com.vmware.vapi.metadata.metamodel",
                        "metadata/com.vmware.oauth2_metadata.json", OAUTH2_SET));

        // Built once at class load and shared by every instance and every sync.
        ENDPOINT_METADATA = new ApiService(ENDPOINT_SERVICE_ID, null, metadataSources4EndpointService);
    }

    private MetadataMonitor monitor;
    private EndpointProtocolConnectionProvider connectionProvider;

    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext)
            throws Exception {
        LOGGER.info("buildInitial");
        // The connector must be set before syncMetadata runs, so the provider refers to this
        // context's DispatchingVapiConnector during the sync.
        connectionProvider.setConnector(stateBeansContext.getBean(DispatchingVapiConnector.class));
        syncMetadata(stateBeansContext);
        LOGGER.info("buildInitial finished.");
    }

    @Override
    public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext)
            throws Exception {
        LOGGER.info("rebuild");
        connectionProvider.setConnector(stateBeansContext.getBean(DispatchingVapiConnector.class));
        syncMetadata(stateBeansContext);
        LOGGER.info("rebuild finished.");
        // NONE is returned even when some services failed; failures only shrink the published map.
        return RebuildResult.NONE;
    }

    @Override
    public String name() {
        return "metadata-sync-builder";
    }

    public void setMonitor(MetadataMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Sets the {@link EndpointProtocolConnectionProvider} whose connector is updated on each build.
     */
    public void setConnectionProvider(EndpointProtocolConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    /* Synchronizes metadata for all connected services */
    void syncMetadata(GenericApplicationContext stateBeansContext)
            throws InterruptedException {

        // Unchecked: the bean is taken as a map from service id to connected service. The
        // LinkedHashMap copy keeps the original order and is the one trimmed on failure, leaving
        // the connectedSvcs bean itself unchanged.
        Map<String, ConnectedApiService> connections = stateBeansContext.getBean("connectedSvcs", Map.class);
        Map<String, ConnectedApiService> successful = new LinkedHashMap<>(connections);
        List<ApiService> allServices = new LinkedList<>();

        // When the feature switch reports file-based provider registration, the endpoint's bundled
        // metadata is left out of this sync.
        if (!fss.isVapiProviderFileReg()) {
            allServices.add(ENDPOINT_METADATA);
        }

        // The shim goes into successful but not into connections, so it is synced and can be
        // published, yet the loop below does not add it a second time.
        addShimForMdRegistration(stateBeansContext, successful, allServices);

        for (ConnectedApiService svc : connections.values()) {
            allServices.add(svc.getConnectionData());
        }
        // Sync order is endpoint metadata (when included), then the shim, then connected services
        // in map order. The monitor returns the ids that failed, for example ["svcA"] when only
        // svcA fails.
        List<String> failed = monitor.sync(allServices);
        // the endpoint's own metadata is expected never to fail
        assert !failed.contains(ENDPOINT_SERVICE_ID);

        // Each failed id is dropped from the published map. With connections {a, b}, the shim, and
        // failed [b], metadataEnabledSvcs ends up holding a and the shim.
        for (String svcId : failed) {
            final ConnectedApiService apiServiceProviders = successful.get(svcId);
            LOGGER.debug("Removing interfaces corresponding for service {0} due to failed metadata registration, interfaces={1}",
                    svcId, apiServiceProviders.getServices());
            successful.remove(svcId);
        }

        LOGGER.debug("Successfully registered services: {0}", successful.keySet());

        DefaultListableBeanFactory stateBeansRegistry = stateBeansContext.getDefaultListableBeanFactory();
        // Registered as a ready singleton in the state context, so the trimmed map can be looked
        // up by name from that context.
        stateBeansRegistry.registerSingleton("metadataEnabledSvcs", successful);
    }

    // adds the shim service to the services for metadata registration
    private void addShimForMdRegistration(GenericApplicationContext beans,
            Map<String, ConnectedApiService> allConnections, List<ApiService> svcForSyncing) {
        // The shim is keyed by its own service id, which puts it under the same failure handling
        // as the connected services.
        ConnectedApiService shimService = beans.getBean("shimConnectedService", ConnectedApiService.class);
        ApiService connData = shimService.getConnectionData();
        svcForSyncing.add(connData);
        allConnections.put(connData.getServiceId(), shimService);
    }

    @Override
    public void afterPropertiesSet()
            throws Exception {
        // Checks every field declared by the runtime class, static ones included. Any null among
        // them, which here can only be the injected monitor or connectionProvider, stops bean
        // initialization with the field's name as the message.
        for (Field f : this.getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }
}
