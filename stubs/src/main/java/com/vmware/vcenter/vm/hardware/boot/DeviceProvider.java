/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware.boot;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface DeviceProvider {
    void get(String vm, AsyncContext<List<DeviceTypes.Entry>> asyncContext);

    void set(String vm, List<DeviceTypes.Entry> devices, AsyncContext<Void> asyncContext);
}
