/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata.routing;

import java.util.List;

/**
 * Client interface of the routing metadata sources service.
 */
public interface Source {

    void create(String sourceId, SourceTypes.CreateSpec spec);

    void delete(String sourceId);

    void reload(String sourceId);

    List<String> list();
}
