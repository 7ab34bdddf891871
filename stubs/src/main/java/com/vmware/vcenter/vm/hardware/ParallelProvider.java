/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface ParallelProvider {
    void list(String vm, AsyncContext<List<ParallelTypes.Summary>> asyncContext);

    void get(String vm, String parallel, AsyncContext<ParallelTypes.Info> asyncContext);

    void create(String vm, ParallelTypes.CreateSpec spec, AsyncContext<String> asyncContext);

    void update(String vm, String parallel, ParallelTypes.UpdateSpec spec, AsyncContext<Void> asyncContext);

    void delete(String vm, String parallel, AsyncContext<Void> asyncContext);

    void connect(String vm, String parallel, AsyncContext<Void> asyncContext);

    void disconnect(String vm, String parallel, AsyncContext<Void> asyncContext);
}
