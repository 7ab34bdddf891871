package com.vmware.vapi.endpoint.common;

/**
 * Endpoint related diagnostic codes.
 */
public class EndpointDiagnostics {
    /*
     * Use 'ENDPOINT' as the component name
     */

    // RPC endpoint servlet was unable to identify the method being called.
    public static final String UNKNOWN_METHOD = "ENDPOINT:name=unknownMethod";

    // Used when unable to build the configuration file.
    public static final String CONFIGURATION_BUILDTIME = "ENDPOINT:name=configurationBuildtime";

    /**
     * Codes follow the 'ENDPOINT:name=<code>' form, and new codes should keep that form.
     */
    private EndpointDiagnostics() {
        // Empty private constructor to support static class behavior.
    }
}
