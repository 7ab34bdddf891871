/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.storage.policies.compliance;

import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.Map;

/** Service of the VMs by storage policy compliance status, keyed by VM. */
public interface VMProvider {
    void list(VMTypes.FilterSpec filter, AsyncContext<Map<String, VMTypes.Info>> asyncContext);
}
