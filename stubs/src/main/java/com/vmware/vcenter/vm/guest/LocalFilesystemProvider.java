/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.guest;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.Map;

public interface LocalFilesystemProvider {
    void get(String vm, AsyncContext<Map<String, LocalFilesystemTypes.Info>> asyncContext);
}
