/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface FloppyProvider {
    void list(String vm, AsyncContext<List<FloppyTypes.Summary>> asyncContext);

    void get(String vm, String floppy, AsyncContext<FloppyTypes.Info> asyncContext);

    void create(String vm, FloppyTypes.CreateSpec spec, AsyncContext<String> asyncContext);

    void update(String vm, String floppy, FloppyTypes.UpdateSpec spec, AsyncContext<Void> asyncContext);

    void delete(String vm, String floppy, AsyncContext<Void> asyncContext);

    void connect(String vm, String floppy, AsyncContext<Void> asyncContext);

    void disconnect(String vm, String floppy, AsyncContext<Void> asyncContext);
}
