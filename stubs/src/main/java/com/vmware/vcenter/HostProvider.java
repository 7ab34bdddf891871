/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.HostTypes.CreateSpec;
import com.vmware.vcenter.HostTypes.FilterSpec;
import com.vmware.vcenter.HostTypes.Summary;
import java.util.List;

public interface HostProvider {
    void create(CreateSpec spec, AsyncContext<String> asyncContext);

    void delete(String host, AsyncContext<Void> asyncContext);

    void list(FilterSpec filter, AsyncContext<List<Summary>> asyncContext);

    void connect(String host, AsyncContext<Void> asyncContext);

    void disconnect(String host, AsyncContext<Void> asyncContext);
}
