/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.vm.PowerTypes.Info;

public interface PowerProvider {
    void get(String vm, AsyncContext<Info> asyncContext);

    void start(String vm, AsyncContext<Void> asyncContext);

    void stop(String vm, AsyncContext<Void> asyncContext);

    void suspend(String vm, AsyncContext<Void> asyncContext);

    void reset(String vm, AsyncContext<Void> asyncContext);
}
