package com.vmware.vapi.endpoint.metadata.util;

import com.vmware.vapi.endpoint.api.ApiService;
import com.vmware.vapi.endpoint.api.MetadataSource;
import com.vmware.vapi.endpoint.config.FeatureStateSwitch;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.log.Logger;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

/**
 * A class handling startup time metadata registration and unregistration. It
 * keeps the endpoint component and the metadata store sync.
 */
public class MetadataMonitor implements InitializingBean {

    private static final Logger LOGGER = Logger.get(
            MetadataMonitor.class);

    private MetadataOperationsHelper metadataHelper;
    private HealthStatusCollector healthStatusCollector;

    /**
     * Created here, not injected, so the null check in afterPropertiesSet always passes for it.
     */
    private FeatureStateSwitch fss = new FeatureStateSwitch();

    /**
     * Sync the metadata in the metadata-services to match the collection of
     * ApiService instances. Registers new sources and unregister old once
     * not required.
     *
     * @param services metadata coming from the local components
     * @return a list of net service id's that failed to register in the metadata
     * store.
     */
    public List<String> sync(Collection<ApiService> services) {
        // With the switch on, sources no longer in the current snapshot stay registered.
        if (!fss.isVapiProviderFileReg()) {
            // Get all metadata sets
            LOGGER.trace("Start cleaning old data...");
            // Cleanup runs before registration, so only ids that are not built from the current
            // services are removed.
            cleanUpOld(services);
        } else {
            LOGGER.debug("Old metadata sources will not be cleaned up");
        }

        LOGGER.trace("Registering/updating the current sources...");
        List<String> result = registerAllNew(services);
        LOGGER.trace("Updating metadata sources finished.");
        return result;
    }

    public void setMetadataOperationsHelper(
            final MetadataOperationsHelper metadataHelper) {
        this.metadataHelper = metadataHelper;
    }

    public void setHealthStatusCollector(
                    HealthStatusCollector healthStatusCollector) {
        this.healthStatusCollector = healthStatusCollector;
    }

    /**
     * Register all local metadata in the metadata services. Failed sources will
     * be also unregistered.
     *
     * @param latestData collection of metadata coming from the local components
     * @return a list of service id's that failed to register
     */
    private List<String> registerAllNew(Collection<ApiService> latestData) {

        // Collect all failed sources
        List<ApiService> failedSources = new ArrayList<>(latestData.size());
        for (ApiService service : latestData) {
            try {
                registerService(service);
            } catch (com.vmware.vapi.std.errors.Error e) {
                LOGGER.error(e, "Failed to register metadata {0}", service);
                failedSources.add(service);
            }
        }

        // Ids are collected for both the health report and the return value.
        List<String> failedSvcIds = getServiceIds(failedSources);

        if (!failedSources.isEmpty()) {
            LOGGER.debug("The following sources has failed: {0}", failedSources);
            // Add service as failedToRegisterMetadata service
            healthStatusCollector.orange(
                    "com.vmware.vapi.endpoint.failedToRegisterMetadataSources",
                    failedSvcIds);
            // Remove metadata for failed from the registry
            for (ApiService apiService : failedSources) {
                // Registration of a service may stop partway through, so its sources that did load
                // are removed again.
                unregisterService(apiService);
            }
        }
        else {
            LOGGER.debug("All sources successfully registered.");
        }
        return failedSvcIds;
    }

    private void registerService(ApiService service) {
        LOGGER.trace("Registering metadata for service {0}", service.getServiceId());
        if (service.getSources() != null) {
            ArrayList<MetadataSource> sources = new ArrayList<>(
                    service.getSources());
            // Move metamodel sources to the front so they are loaded first
            ArrayList<Integer> metamodelSourceIndices = new ArrayList<>();
            for (int i = 0; i < sources.size(); i++) {
                if (MetadataHelperFactory.METAMODEL.equals(sources.get(i).getService())) {
                    metamodelSourceIndices.add(i);
                }
            }
            int swapIndex = 0;
            for (Integer i : metamodelSourceIndices) {
                Collections.swap(sources, swapIndex++, i);
            }
            for (MetadataSource source : sources) {
                String sourceId = buildSourceId(service, source.getSet());
                LOGGER.trace("About to load {0} metadata source of type {1} from {2} with id {3}",
                        source.getType(), source.getService(), source.getValue(), sourceId);
                // Any type other than "FILE" is sent as a remote source. The assert is checked
                // only when assertions are enabled.
                if ("FILE".equals(source.getType())) {
                        metadataHelper.addFile(source.getValue(), source.getService(), sourceId);
                } else {
                    assert "REMOTE".equals(source.getType());
                    metadataHelper.addRemoteSource(source.getValue(), source.getService(), sourceId);
                }
                LOGGER.debug("loaded {0} metadata source of type {1} from {2} with id {3}",
                        source.getType(), source.getService(), source.getValue(), sourceId);
            }
        }
        LOGGER.debug("Successfully registered metadata for service {0}", service.getServiceId());
    }

    /**
     * Cleanup old metadata registry and registry files that are not in the
     * current snapshot.
     *
     * @param latestData
     *            metadata form the current metadata groups
     */
    private void cleanUpOld(Collection<ApiService> latestData) {
        List<String> components = new ArrayList<>(latestData.size());

        for (ApiService apiService : latestData) {
            // Cleanup takes the sets from getMetadataSets, while registration takes them from each
            // source. Both go through buildSourceId, so the ids match only if the two agree.
            for (String set : apiService.getMetadataSets()) {
                components.add(buildSourceId(apiService, set));
            }
        }

        metadataHelper.cleanupOldSources(components);
    }

    private String buildSourceId(ApiService apiService, String set) {
        // The id is "<serviceId>\<set>", e.g. service "svc" with set "main" gives "svc\main". A
        // backslash has no special meaning to MessageFormat.
        return MessageFormat.format("{0}\\{1}", apiService.getServiceId(), set);
    }

    private void unregisterService(ApiService service) {
        Collection<MetadataSource> sources = service.getSources();
        if (sources != null) {
            for (MetadataSource source : sources) {
                final String sourceId = buildSourceId(service, source.getSet());
                metadataHelper.deleteSource(source.getService(), sourceId);
            }
        }
    }

    private List<String> getServiceIds(List<ApiService> services) {
        List<String> result = new ArrayList<String>(services.size());
        for (ApiService apiService : services) {
            result.add(apiService.getServiceId());
        }
        return result;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Covers the static LOGGER and fss as well. Both setters must have been called before the
        // bean is used.
        for (Field f : getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }


}
