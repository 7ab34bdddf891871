package com.vmware.vapi.endpoint.cis.ls;

import com.vmware.vapi.endpoint.cis.criteria.CisSearchCriteria;
import com.vmware.vapi.endpoint.cis.criteria.TrueCisSearchCriteria;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;

import org.apache.commons.lang.Validate;

/**
 * Container for CIS search criteria. Used to combine CIS filters based on service and service endpoint.
 */
public class CompositeLsSearchCriteria {

    private CisSearchCriteria<Endpoint> svcEndpointCriteria = new TrueCisSearchCriteria<Endpoint>();

    private CisSearchCriteria<Info> svcCriteria = new TrueCisSearchCriteria<Info>();

    /**
     * Set CIS search criteria based on service endpoint.
     */
    public void setSvcEndpointCriteria(CisSearchCriteria<Endpoint> svcEndpointCriteria) {
        Validate.notNull(svcEndpointCriteria);
        this.svcEndpointCriteria = svcEndpointCriteria;
    }

    /**
     * Set CIS search criteria based on service registration.
     */
    public void setSvcCriteria(CisSearchCriteria<Info> svcCriteria) {
        Validate.notNull(svcCriteria);
        this.svcCriteria = svcCriteria;
    }

    public CisSearchCriteria<Endpoint> getEndpointCriteria() {
        return this.svcEndpointCriteria;
    }

    public CisSearchCriteria<Info> getSvcCriteria() {
        return this.svcCriteria;
    }

}
