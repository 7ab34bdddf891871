/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata.metamodel;

import com.vmware.vapi.bindings.client.InvocationConfig;

import java.util.List;

/**
 * Client interface of the metamodel component service.
 */
public interface Component {

    List<String> list(InvocationConfig invocationConfig);

    ComponentData get(String componentId, InvocationConfig invocationConfig);
}
