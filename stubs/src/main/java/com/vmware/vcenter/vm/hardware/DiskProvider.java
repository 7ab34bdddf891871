/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface DiskProvider {
    void list(String vm, AsyncContext<List<DiskTypes.Summary>> context);

    void get(String vm, String disk, AsyncContext<DiskTypes.Info> context);

    void create(String vm, DiskTypes.CreateSpec spec, AsyncContext<String> context);

    void update(String vm, String disk, DiskTypes.UpdateSpec spec, AsyncContext<Void> context);

    void delete(String vm, String disk, AsyncContext<Void> context);
}
