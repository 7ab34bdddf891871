package com.vmware.vapi.endpoint.vapi.util;

import com.vmware.vapi.endpoint.vapi.ApiMethodSessionScheme;

/**
 * The wrapper cares that sessions for different instances of an aggregated
 * CIS service are not mixed.
 */
public class ApiMethodSessionSchemeWrapper
        extends
            ApiMethodSessionScheme {
    public ApiMethodSessionSchemeWrapper(
            ApiMethodSessionScheme apiMethodSessionScheme, String apiProviderUrl) {
        // Prefixing the key with the provider URL keeps instances apart, e.g. provider "p1" and
        // key "k" give "p1:k".
        super(apiMethodSessionScheme.sessionManager(), String.format("%s:%s",
                apiProviderUrl, apiMethodSessionScheme.sessionKey()));
    }
}
