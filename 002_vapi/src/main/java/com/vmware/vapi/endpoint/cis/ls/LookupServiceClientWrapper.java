package com.vmware.vapi.endpoint.cis.ls;

import com.vmware.vapi.cis.CisServiceNotFound;
import com.vmware.vapi.endpoint.cis.criteria.CisSearchCriteria;
import com.vmware.vapi.endpoint.config.CertificateUtil;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Attribute;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Filter;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.lookup.client.constants.EndpointTypes;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.vmomi.client.exception.ClientException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Wraps {@link ServiceRegistration} with utility functions.
 */
public class LookupServiceClientWrapper {

    private static final String CIS_COMMON_EP_LOCALURL = "cis.common.ep.localurl";

    /** vAPI endpoint type */
    protected static final String VAPI_ENDPOINT_TYPE = "com.vmware.vapi.endpoint";

    private static final String CIS_PRODUCT = "com.vmware.cis";

    /**
     * vAPI available on vCenter generic service type.
     */
    private static final ServiceType VC_SERVICE_TYPE = new ServiceType(CIS_PRODUCT, "vcenterserver");

    private static final Logger LOGGER = Logger.get(LookupServiceClientWrapper.class);

    /** Telemetry upload_url service type: product */
    static final String TELEMETRY_PRODUCT = "com.vmware.ph";

    /** Telemetry upload_url service type: service type */
    static final String TELEMETRY_SERVICE_TYPE = "phservice";

    /** Telemetry upload_url service type: endpoint type */
    static final String TELEMETRY_ENDPOINT_TYPE = "telemetry.send";

    /** SSO admin service type */
    static final String SSO_ADMIN_SERVICE_TYPE = "sso:admin";

    private final ServiceRegistration serviceRegistration;
    private final String nodeId;
    private final CertificateUtil certificateUtil;
    private final String[] compatibleVcVersions;

    private boolean useLocalUris = true;

    /**
     * Construct LookupServiceClientWrapper from vmomi stub.
     */
    public LookupServiceClientWrapper(ServiceRegistration serviceRegistration, String nodeId,
            CertificateUtil certificateUtil, String[] compatibleVcVersions) {
        super();
        Validate.notNull(serviceRegistration);
        Validate.notEmpty(nodeId);
        Validate.notNull(certificateUtil);
        this.serviceRegistration = serviceRegistration;
        this.nodeId = nodeId;
        this.certificateUtil = certificateUtil;

        this.compatibleVcVersions = Arrays.copyOf(compatibleVcVersions,
                    compatibleVcVersions.length);
        Arrays.sort(this.compatibleVcVersions);
    }

    /**
     * Set to use local URI's.
     */
    public void setUseLocalUris(boolean useLocalUris) {
        this.useLocalUris = useLocalUris;
    }

    /**
     * Apply criteria on provided service info.
     */
    public List<Endpoint> applyCriteria(CompositeLsSearchCriteria criteria, Info service) {
        return applyCriteria(criteria, new Info[] { service });
    }

    /**
     * Apply criteria on provided list of services.
     */
    public List<Endpoint> applyCriteria(CompositeLsSearchCriteria criteria, Info[] services) {
        final List<Endpoint> endpoints = new LinkedList<Endpoint>();
        EndpointProcessor processor = new EndpointProcessor() {
            @Override
            public void process(Info svc, Endpoint ep) {
                endpoints.add(ep);
            }
        };

        processSvcEndpoints(criteria, processor, services);
        LOGGER.debug("Found {0} service endpoints matching the provided criteria.", endpoints.size());
        return endpoints;
    }

    /**
     * Helper class used to process endpoint. Implement this abstract class for the desired functionality/behavior.
     */
    public abstract static class EndpointProcessor {

        /**
         * Process the service endpoint.
         *
         * @param svc service registration info
         * @param ep service endpoint to process
         */
        public abstract void process(Info svc, Endpoint ep);
    }

    /**
     * Process endpoints of the provided services. Use the {@link EndpointProcessor} to define the desired actions
     * to process the found endpoints.
     *
     * @param criteria correspond to the type of the endpoint and the service
     * @param processor {@link EndpointProcessor} to process the endpoints that meet the given criteria.
     * @param services service for which endpoints will be processed.
     */
    public void processSvcEndpoints(CompositeLsSearchCriteria criteria, EndpointProcessor processor, Info[] services) {

        CisSearchCriteria<Info> svcCriteria = criteria.getSvcCriteria();
        CisSearchCriteria<Endpoint> epCriteria = criteria.getEndpointCriteria();

        for (Info svc : services) {
            String svcId = svc.getServiceId();

            if (!svcCriteria.meetsCriteria(svc)) {
                LOGGER.trace("Service {0} does not meet criteria. Skipping this service's endpoints.", svcId);
                continue;
            } else {
                LOGGER.trace("Service {0} meets criteria.", svcId);
            }

            Endpoint[] endpoints = svc.getServiceEndpoints();
            if (endpoints == null) {
                LOGGER.debug("Service {0} has no endpoints registered.", svcId);
                continue;
            } else {
                for (Endpoint ep : endpoints) {
                    if (!epCriteria.meetsCriteria(ep)) {
                        continue;
                    }

                    LOGGER.debug("Service Endpoint type={0}; URL={1} meets criteria.", ep.getEndpointType(),
                            ep.getUrl());

                    processor.process(svc, ep);
                }
            }
        }
    }

    /**
     * Process endpoints of services filtered only based on endpoint protocol. Use the {@link EndpointProcessor} to define
     * the desired actions to process the found endpoints.
     *
     * @param endpointProtocol endpoint protocol for listing the service endpoints
     * @param criteria correspond to the type of the endpoint and the service
     * @param processor {@link EndpointProcessor} to process the endpoints that meet the given criteria.
     *
     * @throws ConfigurationException in case there is an error in the vCenter configuration preventing the lookup
     * of local services.
     */
    public void processSvcEndpoints(String endpointProtocol, CompositeLsSearchCriteria criteria,
            EndpointProcessor processor) throws ConfigurationException {
        Info[] services = lookupLocalServices(endpointProtocol);

        if (services != null) {
            processSvcEndpoints(criteria, processor, services);
        }
    }

    /**
     * Create a {@link Filter} with {@link Filter.nodeId}
     * set to the value of {@link #nodeId}
     *
     * @return {@link Filter} instance with {@link Filter.nodeId} set.
     *         Never <code>null</code>.
     */
    public Filter createLocalLduFilter() {
        Filter searchCriteria = new Filter();
        searchCriteria.setNodeId(nodeId);
        return searchCriteria;
    }

    /**
     * Query the lookup service with a filter based on the local node and endpoint protocol.
     *
     * @param endpointProtocol service endpoint protocol
     *
     * @return service registration info
     * @throws ConfigurationException in case of error in the vCenter underlying configuration
     */
    @SuppressWarnings("boxing")
    public Info[] lookupLocalServices(String endpointProtocol) throws ConfigurationException {

        LOGGER.trace("querying LS for service endpoints with protocol = {0}", endpointProtocol);
        Filter httpsFilter = createLocalLduFilter();
        httpsFilter.setEndpointType(new EndpointType(endpointProtocol, ""));

        // lookup services on this node
        Info[] jsonHttpsInfos = this.lookup(httpsFilter);

        return jsonHttpsInfos;
    }

    /**
     * Look up the STS URL of the SSO service.
     *
     * @return STS URL
     * @throws ConfigurationException in case STS is not configured or there is an error in configuration
     */
    public URL lookupExternalStsUrl() throws ConfigurationException {
        Info ssoInfo = lookupSsoService();
        URI stsUri = getEndpointUri(ssoInfo, EndpointTypes.SSO_STS);

        if (stsUri == null) {
            LOGGER.error("Missing STS URL.");
            throw new ConfigurationException("Missing STS URL");
        }

        try {
            return stsUri.toURL();
        } catch (MalformedURLException e) {
            LOGGER.error(e, "Malformed STS URL {0}", stsUri);
            throw new ConfigurationException("Malformed STS URL", e);
        }
    }

    public Info lookupSsoService() throws ConfigurationException, CisServiceNotFound {
        Filter filter = new Filter();
        filter.setServiceType(ServiceTypes.SSO);

        Info[] infos = lookup(filter);
        if (infos.length < 1) {
            LOGGER.error("SSO service info not found.");
            throw new CisServiceNotFound("SSO service info not found.");
        } else if (infos.length > 1) {
            LOGGER.debug("Multiple STS registrations found. Will use the first one\n{0}", (Object) infos);
        }

        Info info = infos[0];
        return info;
    }

    /**
     * Call LS with the provided filter criteria and get the matching services. In case of RuntimeFault or
     * ClientException during the lookup this method throws ConfigurationException with those as the inner exception.
     *
     * @param filter filter to use for service lookup.
     * @return array of {@link Info} instances (might be empty, never {@code null}).
     * @throws ConfigurationException in case of RuntimeFault or ClientException
     */
    public Info[] lookup(Filter filter) throws ConfigurationException {
        Info[] result = null;
        try {
            result = serviceRegistration.list(filter);
            LOGGER.debug("Found {0} services.", result == null ? 0 : result.length);
        } catch (RuntimeFault | ClientException e) {
            throw new ConfigurationException(e);
        }

        if (result == null) {
            LOGGER.info("There are no services registered matching this search criteria.");
            result = new Info[0];
            return result;
        }

        if (this.useLocalUris) {
            applyLocalUrl(result);
        }

        return result;
    }

    /**
     * Get the virtual center registered on the node where this code is
     * running, if any.
     *
     * @return Registered virtual center or null.
     * @throws ConfigurationException in case of error
     */
    public Info getLocalVirtualCenter() throws ConfigurationException {
        LOGGER.debug("Getting registered virtual centers ...");

        Filter filter = new Filter();
        filter.setServiceType(VC_SERVICE_TYPE);
        filter.setNodeId(this.nodeId);

        Info[] result = lookup(filter);
        if (result.length < 1) {
            LOGGER.info("Cannot find vCenter registration in lookup service");
            return null;
        }

        if (result.length > 1) {
            LOGGER.warn("Found multiple vCenter registrations on current node {0}", (Object) result);
        } else {
            LOGGER.trace("Found VC {0}.", result[0]);
        }

        return result[0];
    }

    /**
     * Get the telemetry endpoint registered for the current node, if any.
     *
     * @throws ConfigurationException in case there is a failure to access the Lookup Service
     * @return telemetry endpoint or <code>null</code> if no such registration is found
     */
    public URI getLocalTelemetryEndpoint() throws ConfigurationException {
        ServiceType serviceType = new ServiceType();
        serviceType.setProduct(TELEMETRY_PRODUCT);
        serviceType.setType(TELEMETRY_SERVICE_TYPE);

        EndpointType endpointType = new EndpointType();
        endpointType.setType(TELEMETRY_ENDPOINT_TYPE);

        Filter filter = createLocalLduFilter();
        filter.setNodeId(this.nodeId);
        filter.setServiceType(serviceType);
        filter.setEndpointType(endpointType);

        Info[] infos = lookup(filter);
        if (infos.length == 0) {
            LOGGER.info(
                    "Cannot find vCenter Push Telemetry registration in Lookup Service. Telemetry data will not be sent.");
            return null;
        }
        if (infos.length > 1) {
            LOGGER.warn(
                    "Found multiple vCenter Push Telemetry registrations for current node. "
                    + "Using the first one. {0}", Arrays.toString(infos));
        }
        Endpoint[] endpoints = infos[0].getServiceEndpoints();
        if (endpoints == null || endpoints.length == 0) {
            LOGGER.info("Service endpoint of type {0} is not available for "
                    + "the vCenter Push Telemetry registration. Telemetry data will not be sent.", TELEMETRY_ENDPOINT_TYPE);
            return null;
        }
        if (endpoints.length > 1) {
            LOGGER.warn(
                    "Found multiple vCenter Push Telemetry endpoints of type {0}. "
                    + "Using the first one. {1}", TELEMETRY_ENDPOINT_TYPE,
                    Arrays.toString(endpoints));
        }

        return endpoints[0].getUrl();
    }

    private URI getEndpointUri(Info info, EndpointType type)
            throws ConfigurationException {

        Endpoint[] endpoints = info.getServiceEndpoints();
        if (endpoints == null || endpoints.length == 0) {
            throw new ConfigurationException("Incorrect service registration found. Service " + info.getServiceId() + " is missing endpoints. Can not proceed.");
        }

        URI epUri = null;

        for (Endpoint ep : endpoints) {
            String epType = ep.getEndpointType().getType();
            if (type.getType().equals(epType)) {
                epUri = ep.getUrl();
            }
        }

        return epUri;
    }

    private void applyLocalUrl(Info[] result) {
        for (Info svc : result) {
            Endpoint[] endpoints = svc.getServiceEndpoints();
            if (endpoints == null) {
                continue;
            }

            for (Endpoint ep : endpoints) {
                applyLocalUrl(ep, svc.getNodeId(), this.nodeId);
            }
        }
    }

    private void applyLocalUrl(Endpoint ep, String serviceNodeId, String clientNodeId) {

        // this is local service
        if (clientNodeId.equals(serviceNodeId)) {
            Attribute[] data = ep.getEndpointAttributes();
            if (data == null) {
                return;
            }

            EndpointType type = ep.getEndpointType();

            for (Attribute datum : data) {
                if (CIS_COMMON_EP_LOCALURL.equals(datum.getKey())) {
                    ep.setUrl(URI.create(datum.getValue()));

                    // change to http
                    if ("vapi.json.https".equals(type.getProtocol())) {
                        type.setProtocol("vapi.json.http");
                    }
                }
            }
        }

        // service on other node, keep the global url
    }

}
