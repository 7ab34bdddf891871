/*
 * Stores reconfiguration statuses in an injected SampledValue container and reads them back as a
 * list. setEndpointConfigStatuses must run before addData or getData, since both delegate to that
 * field.
 */
package com.vmware.vapi.endpoint.admin.impl;

import com.vmware.vapi.endpoint.admin.ApiEndpointReconfigDataService;
import com.vmware.vapi.endpoint.diagnostic.SampledValue;

import java.util.List;

public class ApiEndpointReconfigDataServiceImpl implements ApiEndpointReconfigDataService {
    /**
     * Cache the most recent reconfiguration statuses info.
     */
    private SampledValue<EndpointReconfigStatus> endpointReconfigStatuses;

    @Override
    public void addData(EndpointReconfigStatus endpointReconfigStatus) {
        endpointReconfigStatuses.addValue(endpointReconfigStatus);
    }

    @Override
    public List<EndpointReconfigStatus> getData() {
        return endpointReconfigStatuses.getValues();
    }

    /**
     * Replaces the container reference, so statuses added to an earlier container are not seen by
     * later getData calls.
     */
    public void setEndpointConfigStatuses(SampledValue<EndpointReconfigStatus> endpointConfigStatuses) {
        this.endpointReconfigStatuses = endpointConfigStatuses;
    }

}
