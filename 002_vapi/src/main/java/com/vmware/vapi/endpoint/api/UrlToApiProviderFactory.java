/*
 * Maps each decorated service's connection URL to its connected provider. Services sharing a URL
 * collapse into one entry, and the last in the collection's iteration order wins.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.core.ApiProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UrlToApiProviderFactory {
    public Map<String, ApiProvider> create(Collection<DecoratedApiService> svcs) {
        Map<String, ApiProvider> result = new HashMap<>();
        for (DecoratedApiService svc : svcs) {
            ConnectedApiService connSvc = svc.getConnectedService();
            ApiService apiSvc = connSvc.getConnectionData();
            ApiConnection apiConn = apiSvc.getConnection();
            result.put(apiConn.getUrl(), connSvc.getProvider());
        }

        return result;
    }
}
