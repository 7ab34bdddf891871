/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface BootProvider {
    void get(String vm, AsyncContext<BootTypes.Info> ctx);

    void update(String vm, BootTypes.UpdateSpec spec, AsyncContext<Void> ctx);
}
