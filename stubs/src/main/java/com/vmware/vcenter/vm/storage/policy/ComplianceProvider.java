/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.storage.policy;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Service of a VM's storage policy compliance. */
public interface ComplianceProvider {
    void get(String vm, AsyncContext<ComplianceTypes.Info> asyncContext);

    void check(String vm, ComplianceTypes.CheckSpec checkSpec, AsyncContext<ComplianceTypes.Info> asyncContext);
}
