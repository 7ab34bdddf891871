package com.vmware.vapi.endpoint.cis.criteria;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;

import java.util.Collections;
import java.util.Set;

/**
 * Implementation of {@link com.vmware.vapi.endpoint.cis.criteria.CisSearchCriteria CisSearchCriteria} that checks whether a
 * given {@link com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint Endpoint} is supported based on the protocol of the
 * {@link com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType
 * EndpointType}.
 */
public class EndpointProtocolCriteria implements CisSearchCriteria<Endpoint> {

    private static final Logger LOGGER = Logger.get(EndpointProtocolCriteria.class);

    private Set<String> serviceEndpointTypes = Collections.<String> emptySet();

    /**
     * Construct EndpointProtocolCriteria based on a set of types to look for.
     */
    public EndpointProtocolCriteria(Set<String> serviceEndpointTypes) {
        this.serviceEndpointTypes = serviceEndpointTypes;
    }

    /**
     * {@inheritDoc}
     *
     * This search criteria looks for protocol within the {@link com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType
     * EndpointType} of the provided {@link com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint Endpoint}.
     */
    @Override
    public boolean meetsCriteria(Endpoint svcEndpoint) {
        EndpointType epType = svcEndpoint.getEndpointType();

        if (serviceEndpointTypes.contains(epType.getProtocol())) {
            LOGGER.trace("Provided endpoint {0} matches criteria.", svcEndpoint);
            return true;
        } else {
            LOGGER.trace("Provided endpoint {0} does not match criteria.", svcEndpoint);
            return false;
        }
    }

    /**
     * Get the list of service endpoint types this filter is looking for.
     */
    public Set<String> getServiceEndpointTypes() {
        return this.serviceEndpointTypes;
    }
}
