package com.vmware.vapi.endpoint.common;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServlet;

/**
 * Configuration for the endpoint
 */
public class EndpointConfiguration {
    private final Map<String, HttpServlet> servlets;

    /**
     * Create new endpoint configuration
     * 
     * @param servlets
     *           The HTTP servlets by key
     */
    public EndpointConfiguration(Map<String, HttpServlet> servlets) {
        // This is a read-only view, not a copy. Callers cannot change it through getServlets, but
        // later changes to the passed map still show through.
        this.servlets = Collections.unmodifiableMap(servlets);
    }

    /**
     * Get the HTTP servlets
     * @return The HTTP servlets by key
     */
    public Map<String, HttpServlet> getServlets() {
        return servlets;
    }
}
