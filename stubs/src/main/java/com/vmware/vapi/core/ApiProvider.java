/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;

/** Anything that answers operation calls by service id and operation id. */
public interface ApiProvider {

    void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
            AsyncHandle<MethodResult> asyncHandle);
}
