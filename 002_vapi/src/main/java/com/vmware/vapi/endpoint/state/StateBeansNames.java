/*
 * Holds the bean names of the state application context as string constants. BeanFinder passes
 * them to the bean factory, and StateUtils uses some of them to exclude beans from its change
 * check. Each value must equal a bean id defined in that context, or lookups by the constant throw
 * a BeansException. The value, not the constant name, is what the factory and CachedBeanFinder's
 * name cache see.
 */
package com.vmware.vapi.endpoint.state;

/**
 * Names of beans used in the state application context.
 */
public class StateBeansNames {

    public static final String LOCAL_PROPERTIES = "localProperties";
    /**
     * Read by BeanFinder.props() and excluded from StateUtils.contextChanged, so a changed helper
     * alone never makes a context count as changed.
     */
    public static final String PROPERTIES_HELPER = "propertiesHelper";
    public static final String KEYSTORES = "keystores";
    /**
     * Fetched by BeanFinder.instanceSettings() as an EndpointInstanceSettings.
     */
    public static final String ENDPOINT_INSTANCE_SETTINGS =
                                               "endpointInstanceSettings";
    public static final String HTTP_SETTINGS = "httpSettings";
    public static final String API_INTERFACES_FACTORY =
                                               "apiInterfacesFactory";
    /**
     * Both this and API_SERVICES_SUCCESSFULL are in StateUtils' ignore set and so are never
     * compared between factories.
     */
    public static final String API_SERVICES = "apiServices";
    public static final String PROVIDER_CONNECTIONS = "providerConnections";
    public static final String API_SERVICES_SUCCESSFULL =
                                               "apiServicesSuccessfull";
    /**
     * The value "productsMap" differs from the constant name. BeanFinder.productInfo() expects a
     * Map of ComponentInfoResult under it.
     */
    public static final String PRODUCT_INFO = "productsMap";
    public static final String CM_SETTINGS = "cmSettings";
    public static final String ANONYMOUS_CM_CLIENT = "anonymousCmClient";
    public static final String AUTHENTICATED_CM_CLIENT =
                                               "authenticatedCmClient";
    public static final String LOOKUP_SERVICE_CLIENT = "lsClient";
    public static final String LOCALIZABLE_MSG_FACTORY =
                                               "localizableMessageFactory";
    public static final String SERVICE_REGISTRATION = "serviceRegistration";
    /**
     * Resolved by BeanFinder.lsClient() as a LookupServiceClientWrapper.
     */
    public static final String LS_WRAPPER = "lsWrapper";
    public static final String SSO_SETTINGS = "ssoSettings";
    /**
     * Read as a map from key to a collection of SsoSettings by multiDomainSsoSettings().
     */
    public static final String MULTI_DOMAIN_SSO_SETTINGS =
                                               "multiDomainSsoSettings";
    public static final String TRUSTED_CERTIFICATES_CACHE =
                        "trustedCertificatesCache";
    /**
     * BeanFinder.stsService() looks up its bean by type, so renaming this value does not affect
     * that method.
     */
    public static final String STS_SERVICE = "stsService";
    /**
     * Fetched as AbstractStsConfigurator.ConnectedSts by stsConnCache().
     */
    public static final String STS_CONN_CACHE = "stsConnectionCache";
    /**
     * Read as a SamlToken by samlToken() and ignored by StateUtils.contextChanged.
     */
    public static final String SAML = "samlToken";
    /**
     * The value "apiProvider" names the bean that endpointAggregator() returns as an ApiProvider.
     */
    public static final String ENDPOINT_AGGREGATOR = "apiProvider";
    public static final String METADATA_ENABLED_SVCS =
                                               "metadataEnabledSvcs";
    /**
     * Excluded from the StateUtils comparison together with the other ignored names.
     */
    public static final String CONNECTED_SVCS = "connectedSvcs";
    public static final String VIM_SVC_URI = "vimServiceUri";
    public static final String VIM_SVC_MAX_CONNECTIONS =
                                               "vimServiceMaxConnections";
    public static final String VLSI_CLIENT_CONFIG = "vlsiClientConfig";
    public static final String VIM_VERSION = "vimVersion";
    /**
     * Must name a bean whose type is an array of ServiceRegistration.Info.
     */
    public static final String VAPI_PROVIDERS_INFO =
                                               "vapiProvidersInfo";
    public static final String AUTHENTICATION_METADATA_MASKING =
                                        "authenticationMetadataMaskingInterposer";
    public static final String REQUEST_RATE_LIMITED_PROVIDER = "requestRateLimitedProvider";
    public static final String UNAUTHENTICATED_REQUEST_FILTER_PROVIDER = "unauthenticatedRequestFilterProvider";
    public static final String PUBLIC_UNAUTHENTICATED_REQUEST_FILTER_PROVIDER = "publicUnauthenticatedRequestFilterProvider";
    /**
     * The value "connectionsCache" names the Map from string key to ApiProvider that
     * urlToApiProviderMap() returns.
     */
    public static final String MAP_URL_TO_APIPROVIDER = "connectionsCache";
    public static final String SECURITY_SCHEME_PROVIDER="securitySchemeProvider";
    public static final String LOCAL_PROVIDER="localProvider";
    public static final String VCENTER_SEVICE_ID = "vCenterServiceID";
    public static final String PUBLIC_ENDPOINT_API_PROVIDER =
                                "publicEndpointApiProvider";
    public static final String SERVICE_UNAVAILABLE_API_PROVIDER =
                                "publicApiProviderServiceNotAvailable";
    public static final String SCA_REGISTRATION_PASSED_MARKER =
                                "scaRegistrationPassedMarker";
    public static final String HTTP_CLIENT_CONFIG = "httpClientConfig";
    public static final String HTTP_CLIENT_FACTORY = "httpClientFactory";
    public static final String PROTOCOL_FACTORY = "protocolFactory";
    public static final String VCENTER_SHIM_VAPI_PROVIDER =
                                "shimLocalProvider";
    public static final String VCENTER_SHIM_CONNECTED_SERVICE =
                                "shimConnectedService";
    public static final String TELEMETRY_SENDER = "telemetrySender";
    public static final String BLOCKING_TASK_REQUESTS_STATE =
                                "blockingTaskRequestsLimiterState";
    public static final String REQUEST_DURATION_WARN = "requestDurationWarnThreshold";
    public static final String REQUEST_DURATION_ERROR = "requestDurationErrorThreshold";
    public static final String TASKS_LOOKUP = "tasksLookupSet";
    public static final String TELEMETRY_SETTINGS = "telemetrySettings";
    /**
     * SSO_UTIL through LOCAL_STS_FACADE each back one BeanFinder accessor, and LOCAL_STS_FACADE is
     * also ignored by StateUtils.
     */
    public static final String SSO_UTIL = "ssoUtil";
    public static final String SSO_EXECUTOR = "ssoExecutor";
    /**
     * Fetched as an AtomicReference by samlTokenHolder().
     */
    public static final String SAML_TOKEN_HOLDER = "samlTokenHolder";
    public static final String LOCAL_STS_FACADE = "localStsFacade";
    public static final String API_CONNECTIONS_LS_UTIL = "apiConnectionsLsUtil";
    public static final String INTERFACE_LOADER = "interfaceLoader";
    public static final String UNAUTHENTICATED_EXCEPTION = "unauthenticatedException";
    public static final String UNAUTHENTICATED_ERROR_VALUE = "unauthenticatedErrorValue";
    public static final String VAPI_HTTP_CLIENT = "vapiHttpAsyncClient";
    public static final String CERTIFICATE_UTIL = "certificateUtil";
}
