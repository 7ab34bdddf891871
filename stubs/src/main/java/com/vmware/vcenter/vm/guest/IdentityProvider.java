/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.guest;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface IdentityProvider {
    void get(String vm, AsyncContext<IdentityTypes.Info> asyncContext);
}
