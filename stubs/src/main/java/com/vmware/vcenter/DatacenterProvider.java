/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface DatacenterProvider {
    void create(DatacenterTypes.CreateSpec spec, AsyncContext<String> asyncContext);

    void delete(String datacenter, Boolean force, AsyncContext<Void> asyncContext);

    void list(DatacenterTypes.FilterSpec filter, AsyncContext<List<DatacenterTypes.Summary>> asyncContext);

    void get(String datacenter, AsyncContext<DatacenterTypes.Info> asyncContext);
}
