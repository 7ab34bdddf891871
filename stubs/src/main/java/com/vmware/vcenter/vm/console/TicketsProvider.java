/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.console;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface TicketsProvider {
    void create(String vm, TicketsTypes.CreateSpec spec, AsyncContext<TicketsTypes.Summary> asyncContext);
}
