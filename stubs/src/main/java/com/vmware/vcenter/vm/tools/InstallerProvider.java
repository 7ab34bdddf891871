/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.tools;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface InstallerProvider {
    void get(String vm, AsyncContext<InstallerTypes.Info> asyncContext);

    void connect(String vm, AsyncContext<Void> asyncContext);

    void disconnect(String vm, AsyncContext<Void> asyncContext);
}
