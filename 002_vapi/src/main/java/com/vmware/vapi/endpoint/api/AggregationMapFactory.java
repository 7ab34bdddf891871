/*
 * Builds the lookup map from interface name to the provider that handles calls for it. Remote
 * services are added first and local interfaces second. When a name is shared, the local provider
 * overwrites the remote one and a warning records the override.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.provider.local.LocalProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AggregationMapFactory {

    private static final Logger LOGGER = Logger.get(AggregationMapFactory.class);

    /**
     * Generate the map that is used for api interfaces lookup during invocation.
     *
     * @param localProvider
     *            A LocalProvider for the local interfaces
     * @param remoteIfaces
     *            The remote services whose interfaces are aggregated
     * @return Generated map
     */
    public Map<String, ApiProvider> buildInterfacesMap(LocalProvider localProvider,
            Collection<DecoratedApiService> remoteIfaces) {
        Map<String, ApiProvider> result = new HashMap<String, ApiProvider>();

        LOGGER.trace("Building aggregation map.");

        // Order matters here: swapping these two calls would let a remote provider replace a local
        // implementation.
        addRemoteInterfaces(result, remoteIfaces);
        addLocalInterfaces(result, localProvider);

        LOGGER.trace("Building aggregation map is done.");

        return result;
    }

    private void addRemoteInterfaces(Map<String, ApiProvider> result,
            Collection<DecoratedApiService> remoteIfaces) {
        LOGGER.debug("Adding remote interfaces.");
        // Among remote services, a name claimed twice keeps the provider put last, with no
        // warning, because HashMap.put replaces the earlier value.
        for (DecoratedApiService svc : remoteIfaces) {
            ApiProvider apiProvider = svc.getDecoratedProvider();
            ConnectedApiService connSvc = svc.getConnectedService();
            for (String iface : connSvc.getServices()) {
                result.put(iface, apiProvider);
                // The guard avoids walking the connection chain to fetch the URL unless trace
                // output will be written.
                if (LOGGER.isTraceEnabled()) {
                    String url = connSvc.getConnectionData().getConnection().getUrl();
                    LOGGER.trace("Aggregating {0} from {1}", iface, url);
                }
            }
        }
    }

    private void addLocalInterfaces(Map<String, ApiProvider> result,
            LocalProvider localProvider) {
        LOGGER.debug("Adding local interfaces.");
        // Each local identifier is keyed by its toString form, which matches the plain strings
        // used for remote interface names.
        Set<InterfaceIdentifier> localInterfaces = localProvider.getInterfaceIdentifiers(null);
        for (InterfaceIdentifier interfaceIdentifier : localInterfaces) {
            String iface = interfaceIdentifier.toString();
            if (result.containsKey(iface)) {
                LOGGER.warn("Remote interface {0} will not be used. "
                        + "Instead local implementation in vapi-endpoint will be used", iface);
            }
            LOGGER.trace("Aggregating {0} from local", iface);
            result.put(iface, localProvider);
        }
    }

}
