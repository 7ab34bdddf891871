/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface HardwareProvider {
    void get(String vm, AsyncContext<HardwareTypes.Info> asyncContext);

    void update(String vm, HardwareTypes.UpdateSpec spec, AsyncContext<Void> asyncContext);

    void upgrade(String vm, HardwareTypes.Version version, AsyncContext<Void> asyncContext);
}
