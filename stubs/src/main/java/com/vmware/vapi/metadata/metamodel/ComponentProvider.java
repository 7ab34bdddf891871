/* Stand-in for the generated API bindings: the provider interface of the metamodel component service. */
package com.vmware.vapi.metadata.metamodel;

import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.List;

public interface ComponentProvider {

    void list(AsyncContext<List<String>> asyncContext);

    void get(String componentId, AsyncContext<ComponentData> asyncContext);
}
