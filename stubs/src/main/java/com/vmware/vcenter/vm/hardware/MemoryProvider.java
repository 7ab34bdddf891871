/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface MemoryProvider {
    void get(String vm, AsyncContext<MemoryTypes.Info> asyncContext);

    void update(String vm, MemoryTypes.UpdateSpec spec, AsyncContext<Void> asyncContext);
}
