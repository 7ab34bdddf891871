/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.guest;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface PowerProvider {
    void get(String vm, AsyncContext<PowerTypes.Info> asyncContext);

    void shutdown(String vm, AsyncContext<Void> asyncContext);

    void reboot(String vm, AsyncContext<Void> asyncContext);

    void standby(String vm, AsyncContext<Void> asyncContext);
}
