/*
 * Fixed keys naming endpoint health conditions, such as metadata sources, provider connections,
 * service registration and swagger generation problems. Every key starts with the
 * com.vmware.vapi.endpoint prefix. Only the string values are defined here.
 */
package com.vmware.vapi.endpoint.common;

public class HealthStatusConstants {

    public static final String FAILED_METADATA_SOURCES = "com.vmware.vapi.endpoint.failedToRegisterMetadataSources";
    public static final String INVALID_METADATA_CONFIG_LOCATION = "com.vmware.vapi.endpoint.invalidMetadataConfigLocation";
    public static final String FAILED_TO_CONNECT_TO_PROVIDER = "com.vmware.vapi.endpoint.failedToConnectToVApiProvider";
    public static final String FAILED_TO_CREATE_CLIENT_TO_PROVIDER = "com.vmware.vapi.endpoint.failedToCreateClientToVApiProvider";
    /**
     * These two provider configuration-file keys carry an extra provider segment after the
     * endpoint prefix, unlike the other provider keys.
     */
    public static final String INVALID_PROVIDER_CONFIG_FILE = "com.vmware.vapi.endpoint.provider.invalidConfigFile";
    public static final String FAILED_TO_READ_PROVIDER_CONFIG_FILES = "com.vmware.vapi.endpoint.provider.failedToReadConfigFiles";
    public static final String FAILED_TO_REGISTER_WITH_SCA = "com.vmware.vapi.endpoint.failedToRegisterWithSca";
    public static final String CONFLICTING_INTERFACES_FOUND = "com.vmware.vapi.endpoint.conflictingInterfacesFound";
    public static final String FAILED_TO_REFRESH_PROVIDER = "com.vmware.vapi.endpoint.failedToRefreshVApiProvider";
    public static final String UNABLE_TO_CONNECT_TO_ANY_PROVIDER = "com.vmware.vapi.endpoint.unableToConnectToAnyVApiProvider";
    public static final String UNABLE_TO_FIND_METADATA_CONNECTION = "com.vmware.vapi.endpoint.unableToFindMetadataConnection";
    public static final String CACHED_PROPERTIES_USED = "com.vmware.vapi.endpoint.cachedPropertiesUsed";
    public static final String FAILED_TO_CREATE_REST = "com.vmware.vapi.endpoint.failedToCreateRest";
    public static final String HEALTH_STATUS_PRODUCED_TIMES = "com.vmware.vapi.endpoint.healthStatusProducedTimes";
    public static final String APPLICATION_ERROR = "com.vmware.vapi.endpoint.applicationError"; 
    public static final String DUPLICATE_SERVICE_REGISTRATION_FOUND = "com.vmware.vapi.endpoint.duplicateServiceRegistrationFound";
    public static final String SWAGGER_GENERATOR_SCRIPT_EXIT_ERROR = "com.vmware.vapi.endpoint.swaggerGeneratorScriptExitError";
    public static final String SWAGGER_GENERATOR_SCRIPT_GENERIC_ERROR = "com.vmware.vapi.endpoint.swaggerGeneratorScriptGenericError";
    /**
     * The key carries no vapi segment after endpoint, although the constant name starts with VAPI.
     */
    public static final String VAPI_HTTP_CLIENT_CLOSED_ERROR = "com.vmware.vapi.endpoint.httpClientClosedError";
    /**
     * The key ends in invalidServiceRegistration, without the Found suffix that the constant name
     * has.
     */
    public static final String INVALID_SERVICE_REGISTRATION_FOUND = "com.vmware.vapi.endpoint.invalidServiceRegistration";
    
}
