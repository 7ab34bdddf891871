/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.guest.networking;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface InterfacesProvider {
    void list(String vm, AsyncContext<List<InterfacesTypes.Info>> asyncContext);
}
