/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface CpuProvider {
    void get(String vm, AsyncContext<CpuTypes.Info> acontext);

    void update(String vm, CpuTypes.UpdateSpec spec, AsyncContext<Void> acontext);
}
