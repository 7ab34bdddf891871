/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface EthernetProvider {
    void list(String vm, AsyncContext<List<EthernetTypes.Summary>> asyncContext);

    void get(String vm, String nic, AsyncContext<EthernetTypes.Info> asyncContext);

    void create(String vm, EthernetTypes.CreateSpec spec, AsyncContext<String> asyncContext);

    void update(String vm, String nic, EthernetTypes.UpdateSpec spec, AsyncContext<Void> asyncContext);

    void delete(String vm, String nic, AsyncContext<Void> asyncContext);

    void connect(String vm, String nic, AsyncContext<Void> asyncContext);

    void disconnect(String vm, String nic, AsyncContext<Void> asyncContext);
}
