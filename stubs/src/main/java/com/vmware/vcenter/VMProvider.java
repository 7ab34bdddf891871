/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface VMProvider {
    void create(VMTypes.CreateSpec spec, AsyncContext<String> asyncContext);

    void get(String vm, AsyncContext<VMTypes.Info> asyncContext);

    void delete(String vm, AsyncContext<Void> asyncContext);

    void list(VMTypes.FilterSpec filter, AsyncContext<List<VMTypes.Summary>> asyncContext);
}
