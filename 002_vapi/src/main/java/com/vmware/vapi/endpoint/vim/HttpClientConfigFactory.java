/*
 * Builds VMOMI HTTP client configurations. One overload assembles the HTTP settings from a trust
 * store and a connection limit, and the other wraps settings the caller already built. Each call
 * returns a new configuration object.
 */
package com.vmware.vapi.endpoint.vim;

import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpClientConfigurationImpl;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

import java.security.KeyStore;

public class HttpClientConfigFactory {
    public ClientConfiguration createClientConfig(int maxConnections,
            KeyStore trustStore) {
        // The trust store and connection cap go into the HTTP-layer settings, which are then
        // attached to the outer client configuration.
        HttpConfiguration httpConfig = new HttpConfigurationImpl();
        httpConfig.setTrustStore(trustStore);
        httpConfig.setMaxConnections(maxConnections);
        HttpClientConfiguration result = new HttpClientConfigurationImpl();
        result.setHttpConfiguration(httpConfig);
        return result;
    }

    public ClientConfiguration createClientConfig(HttpConfiguration httpConfig) {
        HttpClientConfiguration result = new HttpClientConfigurationImpl();
        result.setHttpConfiguration(httpConfig);
        return result;
    }
}
