/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface CdromProvider {
    void list(String vm, AsyncContext<List<CdromTypes.Summary>> asyncContext);

    void get(String vm, String cdrom, AsyncContext<CdromTypes.Info> asyncContext);

    void create(String vm, CdromTypes.CreateSpec spec, AsyncContext<String> asyncContext);

    void update(String vm, String cdrom, CdromTypes.UpdateSpec spec, AsyncContext<Void> asyncContext);

    void delete(String vm, String cdrom, AsyncContext<Void> asyncContext);

    void connect(String vm, String cdrom, AsyncContext<Void> asyncContext);

    void disconnect(String vm, String cdrom, AsyncContext<Void> asyncContext);
}
