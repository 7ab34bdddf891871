/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;

/** An ApiProvider that passes calls on to another. */
public abstract class DecoratorApiProvider implements ApiProvider {
    protected final ApiProvider decoratedProvider;

    protected DecoratorApiProvider(ApiProvider decoratedProvider) {
        this.decoratedProvider = decoratedProvider;
    }

    @Override
    public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
            AsyncHandle<MethodResult> asyncHandle) {
        decoratedProvider.invoke(serviceId, operationId, input, ctx, asyncHandle);
    }
}
