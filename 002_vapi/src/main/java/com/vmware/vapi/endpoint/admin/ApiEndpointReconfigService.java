package com.vmware.vapi.endpoint.admin;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

/**
 * Defines the operations supported by the reconfiguration CIS service
 */
public interface ApiEndpointReconfigService {

    /**
     * Initiate asynchronous reconfiguration.
     */
    public void reconfig();

    /**
     * Get the status of the most recent reconfiguration.
     */
    public CompositeData getLastReconfigStatus();

    /**
     * Get the status of all the reconfigurations that have occured.
     */
    public TabularData getReconfigData();
}
