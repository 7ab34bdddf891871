/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.NetworkTypes.FilterSpec;
import com.vmware.vcenter.NetworkTypes.Summary;
import java.util.List;

public interface NetworkProvider {
    void list(FilterSpec filter, AsyncContext<List<Summary>> asyncContext);
}
