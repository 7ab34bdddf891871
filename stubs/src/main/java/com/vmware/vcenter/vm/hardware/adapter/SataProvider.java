/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware.adapter;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes.CreateSpec;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes.Info;
import com.vmware.vcenter.vm.hardware.adapter.SataTypes.Summary;
import java.util.List;

public interface SataProvider {
    void list(String vm, AsyncContext<List<Summary>> asyncContext);

    void get(String vm, String adapter, AsyncContext<Info> asyncContext);

    void delete(String vm, String adapter, AsyncContext<Void> asyncContext);

    void create(String vm, CreateSpec spec, AsyncContext<String> asyncContext);
}
