/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.storage;

import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.List;
import java.util.Set;

/** Service of the storage policies. */
public interface PoliciesProvider {
    void list(PoliciesTypes.FilterSpec filter, AsyncContext<List<PoliciesTypes.Summary>> asyncContext);

    void checkCompatibility(String policy, Set<String> datastores,
            AsyncContext<PoliciesTypes.CompatibilityInfo> asyncContext);
}
