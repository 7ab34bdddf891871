/*
 * Turns lookup-service registration records into vAPI connection and service objects.
 * extractVApiServiceEndpoints picks out endpoints whose protocol is exactly "vapi.json.https",
 * wrapping each with its service and node ids, and createEndpointApiConnections turns those
 * wrappers into CisApiConnection instances via createApiConnection. createApiService combines the
 * same connection with metadata sources, read first from the endpoint's own attributes and
 * otherwise from a sibling endpoint of the same service whose protocol is "vapi.metadata". The
 * metadata parsers share the validMetadataKeys set, so setValidMetadataKeys must be called before
 * createApiService or the metadata methods run; reservedTypeIds is optional and only consulted by
 * isReservedVapiEndpoint.
 */
package com.vmware.vapi.endpoint.cis;

import com.vmware.vapi.endpoint.api.ApiConnection;
import com.vmware.vapi.endpoint.api.ApiService;
import com.vmware.vapi.endpoint.api.MetadataSource;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Attribute;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * A utility class that holds functions that deal with LS data.
 */
public class ApiConnectionsLsUtil {
    /**
     * Set id given to a metadata source when its key carries no set suffix, and to every source
     * read from a separate metadata endpoint.
     */
    public static final String DEFAULT_METADATA_SET = "0";
    public static final String VAPI_METADATA_PROTOCOL = "vapi.metadata";
    public static final String VAPI_METADATA_TYPE_REMOTE = "vapi.metadata.remote";
    protected static final String SHIM_SERVICE_NAME = "vcenter";
    protected static final String DEFAULT_VAPI_EP_NAME = "default";
    /** The format for invoking MessageFormat for the service id. */
    private static final String SERVICE_ID_FORMAT = "{0}\\{1}";
    /**The remote protocol*/
    private static final String REMOTE_PROTOCOL = "remote";
    /** The file protocol. */
    private static final String FILE_PROTOCOL = "file";
    /**
     * Placeholder type and service for attributes that cannot be classified;
     * createMetadataSourcesFromVapiEndpoint drops any source whose type is still this value.
     */
    private static final String UNKNOWN = "UNKNOWN";
    private static final Logger LOGGER = Logger.get(ApiConnectionsLsUtil.class);
    /**
     * These two values are prefixes, not exact ids: isApiEndpoint accepts any endpoint type id
     * starting with either of them.
     */
    private static final String VAPI_ENDPOINT_TYPE = "com.vmware.vapi.endpoint";
    private static final String VAPI_METADATA_TYPE = "com.vmware.vapi.metadata";
    /**
     * Same text as VAPI_METADATA_PROTOCOL, but compared against the endpoint type id in
     * extractMetaInfo, whereas the other constant is compared against the protocol.
     */
    private static final String VAPI_METADATA_TYPE_FILES = "vapi.metadata";
    /** Regular expression for metadata service keys. */
    private static final String METADATA_KEY_RE = "(com\\.vmware\\.vapi\\.metadata\\.[\\w_]+)\\.([\\w_]+)\\.?(([\\w_\\.]*))";
    /**
     * For "com.vmware.vapi.metadata.foo.file.bar", group 1 is "com.vmware.vapi.metadata.foo" (no
     * dots allowed after "metadata."), group 2 is "file" and group 3 is "bar"; without a trailing
     * ".bar", group 3 is empty.
     */
    private static final Pattern METADATA_KEY_PATTERN = Pattern.compile(METADATA_KEY_RE);
    /** Supported metadata type keys. */
    private Set<String> validMetadataKeys;
    /** Reserved endpoint type IDs. */
    private Set<String> reservedTypeIds;

    /**
     * The connection is built first because its name becomes the second half of the service id;
     * the lookup-service id is also passed along unchanged.
     */
    public ApiService createApiService(ServiceRegistration.Info svc,
            ServiceRegistration.Endpoint ep) {
        ApiConnection connection = createApiConnection(ep);
        Collection<MetadataSource> sources = createMetadataSourcesForEndpoint(svc, ep);
        String lsSvcId = svc.getServiceId();
        // The doubled backslash in the pattern is a single literal backslash, so service "abc"
        // with connection name "com.vmware.vapi.endpoint" gives "abc\com.vmware.vapi.endpoint".
        String serviceId = MessageFormat.format(SERVICE_ID_FORMAT, lsSvcId, connection.getName());
        ApiService apiSvc = new ApiService(serviceId, connection, sources, lsSvcId);
        return apiSvc;
    }

    /**
     * Copies protocol and URL straight from the endpoint and derives the connection name from the
     * endpoint type id; the source is always the literal "other".
     */
    public ApiConnection createApiConnection(ServiceRegistration.Endpoint ep) {
        EndpointType epType = ep.getEndpointType();
        String originalProtocol = epType.getProtocol();

        ApiConnection apiConnection = new ApiConnection();
        apiConnection.setSource("other");
        apiConnection.setProtocol(originalProtocol);
        apiConnection.setUrl(ep.getUrl().toString());
        String typeId = epType.getType();
        // ".https" is stripped before ".http", so "com.vmware.vapi.endpoint.https" and
        // "com.vmware.vapi.endpoint.http" both become "com.vmware.vapi.endpoint", and
        // "x.http.https" loses both suffixes.
        String typeIdWithoutProtocol = StringUtils.removeEnd(
                StringUtils.removeEnd(typeId, ".https"), ".http");
        apiConnection.setName(typeIdWithoutProtocol);
        return apiConnection;
    }

    public boolean isApiEndpoint(ServiceRegistration.Endpoint ep) {
        EndpointType type = ep.getEndpointType();
        if (type == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Incorrect service endpoint - no type. {0}",
                        endpointToString(ep));
            }
            return false;
        }
        // Matching by prefix means metadata endpoints (type ids under "com.vmware.vapi.metadata")
        // count as API endpoints too; a null type id is rejected here rather than throwing.
        if ((null != type.getType())
                && (type.getType().startsWith(VAPI_ENDPOINT_TYPE)
                        || type.getType().startsWith(VAPI_METADATA_TYPE))) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Endpoint {0} is an APIEndpoint instance.",
                        endpointToString(ep));
            }
            return true;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Endpoint {0} is NOT an APIEndpoint instance.",
                    endpointToString(ep));
        }
        return false;
    }

    /**
     * Processes a list of Endpoints and service ids and generate the appropriate {@link ApiConnection}
     * instances.
     * @param endpoints - a collection of {@link EndpointWrapper}
     *        each of which represents a API provider.
     * @return A set of all API connections.
     */
    public Set<CisApiConnection> createEndpointApiConnections(Collection<EndpointWrapper> endpoints) {
        // Collected into a HashSet, so equal CisApiConnection values are kept once; the "other" in
        // the log line matches the source set by createApiConnection.
        Set<CisApiConnection> result = new HashSet<>();
        for (EndpointWrapper epWrapper : endpoints) {
            ServiceRegistration.Endpoint ep = epWrapper.getEndpoint();
            String serviceId = epWrapper.getServiceId();
            String lduId = epWrapper.getLduId();
            ApiConnection apiConnection = createApiConnection(ep);
            CisApiConnection cisApiConnection = new CisApiConnection(apiConnection, serviceId, lduId);
            result.add(cisApiConnection);
        }
        LOGGER.debug("Api Connections with source {0} {1}",
                "other", result);
        return result;
    }

    public List<EndpointWrapper> extractVApiServiceEndpoints(ServiceRegistration.Info[] allSvcs) {
        // An empty registry yields an immutable empty list, so callers must not add to the result
        // in that case; otherwise a mutable LinkedList is returned.
        if (allSvcs.length == 0) {
            LOGGER.warn("There are no services registered with LS.");
            return Collections.emptyList();
        }
        List<EndpointWrapper> result = new LinkedList<>();
        for (ServiceRegistration.Info svc : allSvcs) {
            String serviceId = svc.getServiceId();
            String lduId = svc.getNodeId();
            ServiceRegistration.Endpoint[] serviceEndPoints = svc.getServiceEndpoints();
            if (serviceEndPoints != null) {
                for (ServiceRegistration.Endpoint ep : serviceEndPoints) {
                    EndpointType epType = ep.getEndpointType();
                    // Only the exact protocol string "vapi.json.https" qualifies; endpoints
                    // without a type are skipped silently, and the node id is kept as the
                    // wrapper's ldu id.
                    if (epType != null && "vapi.json.https".equals(epType.getProtocol())) {
                        EndpointWrapper epWrapper = new EndpointWrapper(ep, serviceId, lduId);
                        result.add(epWrapper);
                    }
                }
            } else {
                LOGGER.debug("Service {0} has no endpoints registered.", serviceId);
            }
        }
        LOGGER.debug("Found {0} VAPI providers registered with LS.", result.size());
        return result;
    }

    /**
     * Creates metadata sources for a given endpoint.
     *
     * @param svc
     *            the service that declares the given endpoint
     * @param ep
     *            the endpoint of interest
     * @return collection of defined metadata sources or an empty collection if none are defined.
     */
    protected Collection<MetadataSource> createMetadataSourcesForEndpoint(ServiceRegistration.Info svc,
            ServiceRegistration.Endpoint ep) {
        Collection<MetadataSource> data = createMetadataSourcesFromVapiEndpoint(ep);
        // The service-level metadata endpoint is consulted only when the endpoint's own attributes
        // produced no usable source; the two sets are never merged.
        if (data.isEmpty()) {
            data = createMetadataSourcesFromMetaEndpoint(svc);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Found {0} metadata sources in {1}", data.size(),
                    endpointToString(svc, ep));
        }
        return data;
    }

    /**
     * String representation of the service and endpoint correlated to a message
     * @param serviceInfo The service that declares the endpoint
     * @param ep The endpoint to convert to string
     * @return string representation of the service and endpoint with a prefix message
     */
    public String endpointToString(ServiceRegistration.Info serviceInfo, ServiceRegistration.Endpoint ep) {
        return MessageFormat.format("{0} from {1}",
                endpointToString(ep), serviceToString(serviceInfo));
    }

    /**
     * String representation of service endpoint
     * @param ep The service endpoint to be represented
     * @return string rep of service endpoint, with null check and prefixed text
     */
    public String endpointToString(ServiceRegistration.Endpoint ep) {
        // Null-tolerant at both the endpoint and the type level so it can be used in log messages
        // for malformed registrations.
        return (null == ep) ? "(null)" : MessageFormat.format(
                "Service Endpoint of type {0} with protocol {1} at {2}",
                (null == ep.getEndpointType()) ? "(null)" : ep.getEndpointType().getType(),
                        (null == ep.getEndpointType()) ? "(null)" : ep.getEndpointType().getProtocol(),
                                ep.getUrl());
    }

    /**
     * String representation of service with key information for debugging
     * @param service The service to get string representation of
     * @return A null-aware string detailing localization id and service id together with prefixed text
     */
    public String serviceToString(ServiceRegistration.Info service) {
        return (null == service) ? "(null)" : MessageFormat.format(
                "Service with localization key {0} and id {1}",
                service.getServiceDescriptionResourceKey(), service.getServiceId());
    }

    /**
     * Data keys supported for metadata sources.
     */
    public void setValidMetadataKeys(Set<String> validSourceKeys) {
        // Keys are used as prefixes in isKeyValid but as exact values in extractMetaInfo; leaving
        // this unset makes either metadata parser fail on first use.
        this.validMetadataKeys = validSourceKeys;
    }

    /**
     * Optional: while unset, isReservedVapiEndpoint reports every endpoint as not reserved.
     */
    public void setReservedTypeIds(Set<String> reservedTypeIds) {
        this.reservedTypeIds = reservedTypeIds;
    }

    protected Collection<MetadataSource> createMetadataSourcesFromVapiEndpoint(
            ServiceRegistration.Endpoint ep) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    "Reading metadata source from VAPI endpoint {0}",
                    endpointToString(ep));
        }
        Map<String, MetadataSource> result = new HashMap<>();
        Attribute[] serviceEndpointDataArray = ep
                .getEndpointAttributes();
        if (serviceEndpointDataArray != null) {
            // Entries with unsupported keys are dropped; for duplicate
            // service/set pairs the first entry wins.
            for (Attribute epData : serviceEndpointDataArray) {
                MetadataSource src = createMetadataSourceFromEntry(epData);
                // Type stays UNKNOWN both for keys not covered by validMetadataKeys and for keys
                // whose protocol part is neither "file" nor "remote".
                if (UNKNOWN.equals(src.getType())) {
                    LOGGER.info("Unsupported source (metadata) type in "
                            + "metadata source entry {0} : {1}",
                            epData.getKey(), epData.getValue());
                } else {
                    // Deduplication key is service plus set, e.g.
                    // "com.vmware.vapi.metadata.foo@bar", so the same service may contribute
                    // several sources as long as their set ids differ.
                    String key = MessageFormat.format(
                            "{0}@{1}", src.getService(), src.getSet());
                    if (result.containsKey(key)) {
                        LOGGER.warn(
                                "Duplicate metadata source definitons found "
                                + "in service. We will use {0}. The following "
                                + "will be discarded {1}", result.get(key), src);
                    } else {
                        result.put(key, src);
                    }
                }
            }
            if (result.isEmpty() && LOGGER.isWarnEnabled()) {
                LOGGER.warn(
                        "Cannot find metadata source definitions "
                        + "in VAPI endpoint {0}", endpointToString(ep));
            }
        } else {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn(
                        "Cannot find metadata source files/URLs in VAPI "
                        + "endpoint {0}", endpointToString(ep));
            }
        }
        // Copied into a HashSet, so the attribute order from the registration is not preserved in
        // the result.
        return new HashSet<>(result.values());
    }

    /**
     * Convert endpoint data to a metadata source.
     * @param endPointData the endPoint data entry.
     * @return a MetadataSource instance with data taken from the entry.
     */
    private MetadataSource createMetadataSourceFromEntry(Attribute endPointData) {
        // Every attribute produces a MetadataSource, even an unrecognised one; classification
        // failure is signalled by the UNKNOWN type rather than by null.
        String dataKey = endPointData.getKey();
        String dataValue = endPointData.getValue();
        String type = UNKNOWN;
        String service = UNKNOWN;
        String set = DEFAULT_METADATA_SET;
        // The prefix check against validMetadataKeys gates the regex, so a well-formed key whose
        // service is not listed still ends up as UNKNOWN.
        if (isKeyValid(dataKey)) {
            Matcher matcher = METADATA_KEY_PATTERN.matcher(dataKey);
            // find() rather than matches() is used, so trailing characters the pattern cannot
            // consume (such as "-x") are ignored instead of rejecting the key.
            if (matcher.find() && matcher.groupCount() >= 3) {
                service = matcher.group(1);
                String protocol = matcher.group(2);
                if (FILE_PROTOCOL.equals(protocol)) {
                    type = "FILE";
                } else if (REMOTE_PROTOCOL.equals(protocol)) {
                    type = "REMOTE";
                }
                // An empty group 3 falls back to the default set, so
                // "com.vmware.vapi.metadata.foo.remote" gives type REMOTE, service
                // "com.vmware.vapi.metadata.foo", set "0".
                set = ((matcher.groupCount() >= 4)
                        && (matcher.group(3).length() != 0))
                        ? matcher.group(3) : DEFAULT_METADATA_SET;
            }
        }
        MetadataSource src = new MetadataSource(type, service, dataValue, set);
        return src;
    }

    protected Collection<MetadataSource> createMetadataSourcesFromMetaEndpoint(
            ServiceRegistration.Info info) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    "Reading metadata source from metadata endpoint of "
                            + "service {0}",
                    serviceToString(info));
        }
        Endpoint metadataEndpoint = findMetadataEndpoint(info.getServiceEndpoints());
        // Starts as an immutable empty list, which is what callers receive when the service has no
        // metadata endpoint.
        Collection<MetadataSource> data = Collections.emptyList();
        if (metadataEndpoint != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        "Found metadata endpoint {0} ",
                        endpointToString(info, metadataEndpoint));
            }
            data = extractMetaInfo(metadataEndpoint);
            LOGGER.debug("Extracted sourceId={0}, metainfo = {1}",
                    info.getServiceId(), data);
        } else {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("Unable to find metadata endpoint in service {0}.",
                        serviceToString(info));
            }
        }
        return data;
    }

    private Endpoint findMetadataEndpoint(Endpoint[] serviceEndPoints) {
        if (serviceEndPoints == null) {
            return null;
        }
        // The first endpoint with protocol "vapi.metadata" wins; any later ones are ignored.
        for (Endpoint endpoint : serviceEndPoints) {
            EndpointType endPointType = endpoint.getEndpointType();
            if (endPointType != null
                    && VAPI_METADATA_PROTOCOL.equals(endPointType.getProtocol())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Found metadata endpoint {0} in service definition.",
                            endpointToString(endpoint));
                }
                return endpoint;
            }
        }
        LOGGER.debug("Unable to find metadata endpoint in service definition.");
        return null;
    }

    private Collection<MetadataSource> extractMetaInfo(Endpoint endpoint) {
        LinkedList<MetadataSource> result = new LinkedList<>();
        // The type is non-null here because findMetadataEndpoint only returns endpoints whose type
        // it has already read.
        String epTypeId = endpoint.getEndpointType().getType();
        // Type id "vapi.metadata" maps to FILE and "vapi.metadata.remote" to REMOTE; any other id
        // leaves the endpoint unprocessed and an empty list returned.
        String type = VAPI_METADATA_TYPE_FILES.equals(epTypeId)
                ? "FILE"
                : VAPI_METADATA_TYPE_REMOTE.equals(epTypeId)
                        ? "REMOTE" : UNKNOWN;
        if (!UNKNOWN.equals(type)) {
            Attribute[] endpointArray = endpoint.getEndpointAttributes();
            if (endpointArray != null) {
                for (Attribute attr : endpointArray) {
                    // Here the attribute key must equal a configured key exactly and is stored as
                    // the service name itself, with the default set "0" rather than a set parsed
                    // from the key.
                    if (validMetadataKeys.contains(attr.getKey())) {
                        MetadataSource src
                            = new MetadataSource(type, attr.getKey(), attr.getValue(),
                                DEFAULT_METADATA_SET);
                        result.add(src);
                    } else {
                        LOGGER.warn("Unsupported source type in metadata source entry {0} : {1}",
                                attr.getKey(), attr.getValue());
                    }
                }
            } else {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn(
                            "Cannot find metadata source files/URLs in "
                                    + "metadata endpoint {0}",
                            endpointToString(endpoint));
                }
            }
        } else {
            LOGGER.warn("Unexpected endpoint type: {0}", epTypeId);
        }
        return result;
    }

    private boolean isKeyValid(String dataKey) {
        // Plain prefix test: with "com.vmware.vapi.metadata.foo" configured, the key
        // "com.vmware.vapi.metadata.foobar.file" also passes.
        for (String supportedKey : validMetadataKeys) {
            if (dataKey.startsWith(supportedKey)) {
                return true;
            }
        }
        return false;
    }

    public boolean isReservedVapiEndpoint(ServiceRegistration.Endpoint ep) {
        boolean isReserved = false;
        // Returns false whenever the reserved set, the endpoint type or its type id is missing;
        // otherwise the type id must match a reserved entry exactly.
        if (reservedTypeIds != null) {
            EndpointType type = ep.getEndpointType();
            if (type != null) {
                String typeId = type.getType();
                if (typeId != null) {
                    isReserved = reservedTypeIds.contains(typeId);
                }
            }
        }
        return isReserved;
    }

}
