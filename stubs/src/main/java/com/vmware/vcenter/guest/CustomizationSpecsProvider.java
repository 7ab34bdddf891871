/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.guest;

import com.vmware.vapi.bindings.server.AsyncContext;
import java.util.List;

public interface CustomizationSpecsProvider {
    void list(CustomizationSpecsTypes.FilterSpec filter, AsyncContext<List<CustomizationSpecsTypes.Summary>> asyncContext);
}
