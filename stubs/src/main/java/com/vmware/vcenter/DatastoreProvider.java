/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface DatastoreProvider {
    void get(String datastore, AsyncContext<DatastoreTypes.Info> asyncContext);

    void list(DatastoreTypes.FilterSpec filter, AsyncContext<List<DatastoreTypes.Summary>> asyncContext);
}
