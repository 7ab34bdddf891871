package com.vmware.vapi.endpoint.props.http;

import com.vmware.vapi.endpoint.http.HttpEndpointSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A POJO that containing information about the configured http endpoints.
 */
public class HttpSettings {

    private Map<String, HttpEndpointSettings> httpEndpoints = new HashMap<>();

    /**
     * Get all settings for Http endpoint objects.
     *
     * @return Set of http endpoints.
     */
    public Set<HttpEndpointSettings> getHttpEndpoints() {
        // Returns a fresh set on every call, so changing it never touches the internal map;
        // endpoints that are equal by equals() collapse into one element.
        return new HashSet<>(this.httpEndpoints.values());
    }

    /**
     * Get map of http endpoints, indexed by endpoint name.
     * An unmodifiable view of the internal map is returned.
     *
     * @return Map of endpoint settings, indexed by endpoint name.
     */
    public Map<String, HttpEndpointSettings> httpEndpointsMap() {
        return Collections.unmodifiableMap(this.httpEndpoints);
    }
}
