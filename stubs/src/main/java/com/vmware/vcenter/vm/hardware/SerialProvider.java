/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface SerialProvider {
    void list(String vm, AsyncContext<List<SerialTypes.Summary>> asyncContext);

    void get(String vm, String serial, AsyncContext<SerialTypes.Info> asyncContext);

    void create(String vm, SerialTypes.CreateSpec spec, AsyncContext<String> asyncContext);

    void update(String vm, String serial, SerialTypes.UpdateSpec spec, AsyncContext<Void> asyncContext);

    void delete(String vm, String serial, AsyncContext<Void> asyncContext);

    void connect(String vm, String serial, AsyncContext<Void> asyncContext);

    void disconnect(String vm, String serial, AsyncContext<Void> asyncContext);
}
