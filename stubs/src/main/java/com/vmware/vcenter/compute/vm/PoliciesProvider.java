/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.compute.vm;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface PoliciesProvider {
    void get(String vm, String policy, AsyncContext<PoliciesTypes.Info> asyncContext);
}
