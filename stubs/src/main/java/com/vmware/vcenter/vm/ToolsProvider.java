/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface ToolsProvider {
    void get(String vm, AsyncContext<ToolsTypes.Info> output);

    void update(String vm, ToolsTypes.UpdateSpec spec, AsyncContext<Void> output);

    void upgrade(String vm, String commandLineOptions, AsyncContext<Void> output);
}
