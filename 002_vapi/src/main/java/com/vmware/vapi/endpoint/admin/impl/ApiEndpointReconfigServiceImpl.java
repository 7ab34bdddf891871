/*
 * Serves the reconfiguration operations by delegating. reconfig forwards to the management
 * service, while the two status queries read the list from the data service and turn it into JMX
 * open data through EndpointReconfigDataHelper. Both setters must be called before use. Conversion
 * errors are logged at debug level and reach callers as a null result rather than an exception.
 */
package com.vmware.vapi.endpoint.admin.impl;

import com.vmware.vapi.endpoint.admin.ApiEndpointManagementService;
import com.vmware.vapi.endpoint.admin.ApiEndpointReconfigDataService;
import com.vmware.vapi.endpoint.admin.ApiEndpointReconfigService;
import com.vmware.vapi.endpoint.log.Logger;

import java.util.List;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

public class ApiEndpointReconfigServiceImpl implements ApiEndpointReconfigService {
    private static final Logger LOGGER = Logger.get(ApiEndpointReconfigServiceImpl.class);

    private ApiEndpointManagementService managementService;
    private ApiEndpointReconfigDataService reconfigDataService;
    private final EndpointReconfigDataHelper helper = new EndpointReconfigDataHelper();

    @Override
    public void reconfig() {
        managementService.submitReconfig();
    }

    @Override
    public CompositeData getLastReconfigStatus() {
        List<EndpointReconfigStatus> statuses = reconfigDataService.getData();
        // The last element of the returned list is taken as the most recent status. An empty list
        // gives -1, so the method returns null.
        int lastIndex = statuses.size() - 1;
        CompositeData statusData = null;
        if (lastIndex >= 0) {
            EndpointReconfigStatus status = statuses.get(lastIndex);
            try {
                // toCompositeData leaves the rowIndex item null, unlike the rows built for
                // getReconfigData.
                statusData = helper.toCompositeData(status);
            } catch (OpenDataException e) {
                LOGGER.debug(e.getMessage());
            }
        }
        return statusData;
    }

    @Override
    public TabularData getReconfigData() {
        TabularData reconfigData = null;
        try {
            // Rows are keyed by position in list order, so three statuses yield rowIndex keys 0, 1
            // and 2.
            reconfigData = helper.fromEndpointConfigStatuses(reconfigDataService.getData());
        } catch (OpenDataException e) {
            LOGGER.debug(e, e.getMessage());
        }
        return reconfigData;
    }

    public void setManagementService(ApiEndpointManagementService managementService) {
        this.managementService = managementService;
    }

    public void setReconfigDataService(ApiEndpointReconfigDataService reconfigDataService) {
        this.reconfigDataService = reconfigDataService;
    }
}
