/*
 * Limits how many invocations that tasksLookup marks as blocking can run at once, using a
 * Semaphore supplied by the caller that could also be shared. A blocking call must get a permit
 * without waiting. If none is free, it gets a service_unavailable error result and never reaches
 * the decorated provider. If one is free, its handle is wrapped so that the permit is returned
 * when the call completes. Calls that are not blocking are passed on with no permit.
 */
package com.vmware.vapi.endpoint.vapi.interposers;

import com.vmware.vapi.ErrorValueFactory;
import com.vmware.vapi.Message;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.DecoratorApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.endpoint.log.Logger;

import java.util.concurrent.Semaphore;

public class BlockingTaskRequestsLimiter extends DecoratorApiProvider {
    /* The logger that will be used to log events */
    private static final Logger LOGGER = Logger.get(BlockingTaskRequestsLimiter.class);

    private static final String MSG_TOO_MANY_BLOCKING_REQUESTS_ERR =
        "com.vmware.vapi.endpoint.tooManyBlockingRequestsErr";

    private final TasksLookup tasksLookup;
    private final Semaphore permits;
    /**
     * Built once and given to every rejected call.
     */
    private MethodResult errorResult;

    public BlockingTaskRequestsLimiter(ApiProvider decoratedProvider,
                                       MessageFactory messageFactory,
                                       TasksLookup tasksLookup,
                                       Semaphore permits) {
        super(decoratedProvider);
        this.tasksLookup = tasksLookup;
        this.permits = permits;

        ErrorValue errMessage = ErrorValueFactory.buildErrorValue(
                "com.vmware.vapi.std.errors.service_unavailable",
                new Message[] {
                    messageFactory.buildMessage(MSG_TOO_MANY_BLOCKING_REQUESTS_ERR, new String[0])}
        );
        this.errorResult = MethodResult.newErrorResult(errMessage);
    }

    @Override
    public void invoke(String serviceId,
                       String operationId,
                       DataValue input,
                       ExecutionContext ctx,
                       AsyncHandle<MethodResult> asyncHandle) {
        boolean blockingTask = tasksLookup.isBlockingInvocation(serviceId, operationId);
        if (blockingTask) {
            // tryAcquire does not wait: once the permits are used up, the next blocking call is
            // rejected at once and not queued.
            if (!permits.tryAcquire()) {
                rejectRequest(asyncHandle);
                return;
            }
            // The wrapper is installed only after a permit has been acquired, so each wrapped
            // handle owns exactly one permit.
            asyncHandle = new BlockingTaskRequestHandle(asyncHandle);
        }
        super.invoke(serviceId, operationId, input, ctx, asyncHandle);
    }

    private void rejectRequest(AsyncHandle<MethodResult> asyncHandle) {
        LOGGER.info("Request rejected. Blocking concurrent tasks request limit exceeded.");
        asyncHandle.setResult(errorResult);
    }

    private class BlockingTaskRequestHandle extends AsyncHandle<MethodResult> {
        private final AsyncHandle<MethodResult> decoratedHandle;

        private BlockingTaskRequestHandle(final AsyncHandle<MethodResult> decoratedHandle) {
            this.decoratedHandle = decoratedHandle;
        }

        @Override
        public void updateProgress(final DataValue progress) {
            decoratedHandle.updateProgress(progress);
        }

        @Override
        public void setResult(final MethodResult result) {
            // setResult and setError each release the permit before forwarding, so the count stays
            // balanced only if the provider completes each call once.
            permits.release();
            decoratedHandle.setResult(result);
        }

        @Override
        public void setError(final RuntimeException error) {
            permits.release();
            decoratedHandle.setError(error);
        }
    }
}
