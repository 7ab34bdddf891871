/*
 * Immutable holder that keeps a lookup-service endpoint together with its service ID and LDU ID.
 * All three are fixed at construction, are not checked for null and are exposed only through
 * getters.
 */
package com.vmware.vapi.endpoint.cis;

import com.vmware.vim.binding.lookup.ServiceRegistration;

/**
 * Represents a data structure used to create
 * a connections to an endpoint.
 */
public class EndpointWrapper {

    private final ServiceRegistration.Endpoint endpoint;
    private final String serviceId;
    private final String lduId;


    public EndpointWrapper(ServiceRegistration.Endpoint endpoint, String serviceId, String lduId) {
        this.endpoint = endpoint;
        this.serviceId = serviceId;
        this.lduId = lduId;
    }

    public ServiceRegistration.Endpoint getEndpoint() {
        return endpoint;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getLduId() {
        return lduId;
    }

}
