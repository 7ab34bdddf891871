/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface FolderProvider {
    void list(FolderTypes.FilterSpec filter, AsyncContext<List<FolderTypes.Summary>> ctx);
}
