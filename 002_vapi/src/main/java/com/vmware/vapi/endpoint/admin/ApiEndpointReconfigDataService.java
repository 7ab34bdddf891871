package com.vmware.vapi.endpoint.admin;

import com.vmware.vapi.endpoint.admin.impl.EndpointReconfigStatus;

import java.util.List;

/**
 * Defines the operations for getting the data related to the status of the
 * asynchronous reconfigurations
 */
public interface ApiEndpointReconfigDataService {

    /**
     * Add reconfiguration data to the sample container.
     */
    public void addData(EndpointReconfigStatus status);

    /**
     * Get reconfiguration data from the sample container.
     */
    public List<EndpointReconfigStatus> getData();

}
