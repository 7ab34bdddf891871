/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.storage;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Service of a VM's storage policies. */
public interface PolicyProvider {
    void get(String vm, AsyncContext<PolicyTypes.Info> asyncContext);

    void update(String vm, PolicyTypes.UpdateSpec spec, AsyncContext<Void> asyncContext);
}
