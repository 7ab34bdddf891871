/*
 * Removes internal services from each component's service set, given a map from component key to
 * its services and a collection of internal service identifiers. filter checks its arguments and
 * then calls filterServices once per map entry. Every key of the input stays in the result, even
 * when all of its services are hidden and its set ends up empty.
 */
package com.vmware.vapi.endpoint.vapi.util;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.metadata.ServiceInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServiceFilter {
    private static final Logger LOGGER = Logger.get(ServiceFilter.class);

    public Map<String, Set<ServiceInfo>> filter(
            Map<String, Set<ServiceInfo>> componentServices,
            Collection<String> internalServices) {

        if (componentServices == null) {
            LOGGER.error("Collection of components' services must not be null.");
            throw new IllegalArgumentException(
                    "Collection of components' services must not be null.");
        }

        if (internalServices == null) {
            LOGGER.error("Collection of internal services must not be null.");
            throw new IllegalArgumentException(
                    "Collection of internal services must not be null.");
        }

        // An empty internal collection gives a new map whose service sets are the same objects as
        // in the input.
        if (internalServices.size() == 0) {
            LOGGER.debug("No internal services provided. Nothing will be filtered.");
            return new HashMap<>(componentServices);
        }

        // Built once and shared by all filterServices calls, so each identifier check is a hash
        // lookup.
        Set<String> internalSvcDeduped = new HashSet<>(internalServices);

        LOGGER.debug("Filtering out services {0}.", internalServices);

        // Here is where actual processing begins.
        Map<String, Set<ServiceInfo>> result = new HashMap<>();
        for (Map.Entry<String, Set<ServiceInfo>> componentSvcs : componentServices
                .entrySet()) {
            Set<ServiceInfo> services = componentSvcs.getValue();
            Set<ServiceInfo> publicServices = filterServices(services,
                    internalSvcDeduped);
            result.put(componentSvcs.getKey(), publicServices);
        }
        return result;
    }

    /**
     * Builds a new set instead of removing from the input, so the caller's sets stay unchanged.
     * For example, services x and y with internal identifier y give a set holding only x.
     */
    Set<ServiceInfo> filterServices(Set<ServiceInfo> services,
            Set<String> internalSvcDeduped) {
        Set<ServiceInfo> publicServices = new HashSet<ServiceInfo>();
        for (ServiceInfo svcInfo : services) {
            String svcId = svcInfo.getIdentifier();
            if (internalSvcDeduped.contains(svcId)) {
                LOGGER.trace("Service {0} is internal. Will be hidden.", svcId);
                continue;
            }

            publicServices.add(svcInfo);
        }

        return publicServices;
    }
}
