/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface ResourcePoolProvider {
    void get(String resourcePool, AsyncContext<ResourcePoolTypes.Info> asyncContext);

    void list(ResourcePoolTypes.FilterSpec filter, AsyncContext<List<ResourcePoolTypes.Summary>> asyncContext);
}
