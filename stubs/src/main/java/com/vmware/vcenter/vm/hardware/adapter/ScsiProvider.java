/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware.adapter;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface ScsiProvider {
    void list(String vm, AsyncContext<List<ScsiTypes.Summary>> ctx);

    void get(String vm, String adapter, AsyncContext<ScsiTypes.Info> ctx);

    void create(String vm, ScsiTypes.CreateSpec spec, AsyncContext<String> ctx);

    void update(String vm, String adapter, ScsiTypes.UpdateSpec spec, AsyncContext<Void> ctx);

    void delete(String vm, String adapter, AsyncContext<Void> ctx);
}
