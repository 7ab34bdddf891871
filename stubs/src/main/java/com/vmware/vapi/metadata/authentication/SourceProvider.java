/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata.authentication;

import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.List;

/**
 * Provider interface of the authentication metadata sources service.
 */
public interface SourceProvider {

    void create(String sourceId, SourceTypes.CreateSpec spec, AsyncContext<Void> asyncContext);

    void delete(String sourceId, AsyncContext<Void> asyncContext);

    void reload(String sourceId, AsyncContext<Void> asyncContext);

    void list(AsyncContext<List<String>> asyncContext);
}
