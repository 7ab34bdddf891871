/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.datastore;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Service of a datastore's default storage policy. */
public interface DefaultPolicyProvider {
    /** Answers the id of the datastore's default policy, or null when it has none. */
    void get(String datastore, AsyncContext<String> asyncContext);
}
