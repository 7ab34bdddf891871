/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.storage.policies;

import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.Map;

/** Service of the VMs and disks that use a storage policy. */
public interface VMProvider {
    void list(String policy, AsyncContext<Map<String, VMTypes.Info>> asyncContext);
}
