package com.vmware.vapi.endpoint.state;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;

/**
 * {@link ApiProvider} implementation that forwards the actual operations to
 * another provider. The other provider is set separately - from the outside.
 */
public class ApiProviderHolder implements ApiProvider {

    /**
     * Volatile, so a provider set by one thread is seen by threads already calling invoke, without
     * locking.
     */
    protected volatile ApiProvider containedProvider;

    public void setContainedProvider(ApiProvider containedProvider) {
        this.containedProvider = containedProvider;
    }

    @Override
    public void invoke(String serviceId,
                       String operationId,
                       DataValue input,
                       ExecutionContext ctx,
                       AsyncHandle<MethodResult> asyncHandle) {
        // Calling this before setContainedProvider throws NullPointerException; the call runs on
        // the caller's thread.
        containedProvider.invoke(serviceId, operationId, input, ctx, asyncHandle);
    }
}
