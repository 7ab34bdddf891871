/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.storage.policies;

import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.List;

/** Service of the VMs by storage policy compliance status. */
public interface ComplianceProvider {
    void list(ComplianceTypes.FilterSpec filter, AsyncContext<List<ComplianceTypes.Summary>> asyncContext);
}
