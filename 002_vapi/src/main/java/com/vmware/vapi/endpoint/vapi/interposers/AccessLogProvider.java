/*
 * Logs each invocation at trace level, with its service, its operation and the "opId" property
 * from the execution context's application data, and then passes the call unchanged to the
 * decorated provider.
 */
package com.vmware.vapi.endpoint.vapi.interposers;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.DecoratorApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.endpoint.log.Logger;

/**
 * Provider for tracing method invocations.
 */
public class AccessLogProvider extends DecoratorApiProvider {

    /* The logger that will be used to log invocations */
    private static final Logger LOGGER = Logger.get("com.vmware.vapi.AccessLog");

    /**
     * {@inheritDoc DecoratorApiProvider#DecoratorApiProvider(ApiProvider)}
     */
    public AccessLogProvider(ApiProvider decoratedProvider) {
        super(decoratedProvider);
    }

    /**
     * {@inheritDoc DecoratorApiProvider#invoke(String, String, DataValue, ExecutionContext, AsyncHandle)}
     */
    @Override
    public void invoke(String serviceId, String operationId,
                       DataValue input, ExecutionContext ctx,
                       AsyncHandle<MethodResult> asyncHandle) {
        final String opId = ctx.retrieveApplicationData().getProperty("opId");
        // The log line is written before delegation, so it records the attempt whatever the
        // provider later returns.
        LOGGER.trace("Invoking operation {0} from service {1} with id {2}", operationId, serviceId, opId);
        super.invoke(serviceId, operationId, input, ctx, asyncHandle);
    }
}
