/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface ClusterProvider {
    void get(String cluster, AsyncContext<ClusterTypes.Info> asyncContext);

    void list(ClusterTypes.FilterSpec filter, AsyncContext<List<ClusterTypes.Summary>> asyncContext);
}
