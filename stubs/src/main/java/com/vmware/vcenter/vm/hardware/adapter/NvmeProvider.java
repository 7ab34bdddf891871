/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware.adapter;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface NvmeProvider {
    void list(String vm, AsyncContext<List<NvmeTypes.Summary>> context);

    void get(String vm, String adapter, AsyncContext<NvmeTypes.Info> context);

    void delete(String vm, String adapter, AsyncContext<Void> context);

    void create(String vm, NvmeTypes.CreateSpec spec, AsyncContext<String> context);
}
