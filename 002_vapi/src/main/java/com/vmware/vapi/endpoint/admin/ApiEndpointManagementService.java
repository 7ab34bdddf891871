package com.vmware.vapi.endpoint.admin;

/**
 * Defines the operations supported by the management CIS service
 */
public interface ApiEndpointManagementService {

    /**
     * Initiates an asynchronous reconfiguration of the endpoint.
     */
    public void submitReconfig();
}
