/*
 * Caps the number of invocations in flight with the semaphore held in an
 * InflightRequestLimitedProviderState. Each call that gets a permit has its handle wrapped so the
 * permit is released when a result or error arrives. A call that finds no permit gets a
 * service_unavailable error result and is never passed on. Example with a maximum of 2: two
 * unfinished calls hold both permits, a third is rejected, and a fourth succeeds once either of
 * the first two completes.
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

/**
 * Interposer for blocking the request if the number of inflight requests is above a given threshold.
 */
public class InflightRequestLimitedProvider extends DecoratorApiProvider {
    /**
     * Message key for the rejection message, built with no arguments.
     */
    private static final String MSG_HIGH_NUMBER_OF_INFLIGHT_REQUESTS = "com.vmware.vapi.endpoint.highNumberOfInflightRequests";

    /* The logger that will be used to log events */
    private static final Logger LOGGER = Logger.get(InflightRequestLimitedProvider.class);

    /**
     * Fixed at construction; a maximum of zero or less turns the limit off, so no permit is ever
     * taken.
     */
    private final boolean isFilterEnabled;
    /**
     * Built once and shared by every rejection; each rejection wraps it in a new error result.
     */
    private final ErrorValue highNumberOfInflightRequestsError;
    private final InflightRequestLimitedProviderState state;

    /**
     * Creates the interposer; limiting is enabled only when the maximum
     * inflight requests count in the state is positive.
     */
    public InflightRequestLimitedProvider(
            ApiProvider decoratedProvider,
            MessageFactory messageFactory,
            InflightRequestLimitedProviderState state
    ) {
        super(decoratedProvider);
        this.state = state;
        this.isFilterEnabled = state.maxInflightRequestsCount() > 0;
        this.highNumberOfInflightRequestsError = ErrorValueFactory.buildErrorValue(
            "com.vmware.vapi.std.errors.service_unavailable",
            new Message[] {
                messageFactory.buildMessage(
                    MSG_HIGH_NUMBER_OF_INFLIGHT_REQUESTS, new String[0])
            }
        );
    }

    /**
     * {@inheritDoc DecoratorApiProvider#invoke(String, String, DataValue, ExecutionContext, AsyncHandle)}
     */
    @Override
    public void invoke(String serviceId,
                       String operationId,
                       DataValue input,
                       ExecutionContext ctx,
                       AsyncHandle<MethodResult> asyncHandle) {
        if (isFilterEnabled) {
            // Non-blocking acquire: when every permit is in use, the call is rejected at once and
            // does not wait.
            if (!state.semaphore().tryAcquire()) {
                LOGGER.debug("Request blocked due to high number of inflight requests!");
                setErrorHighNumberOfInflightRequests(asyncHandle);
                return;
            }
            // The wrapper keeps the same semaphore it was acquired from, so the release always
            // returns the permit to that pool.
            asyncHandle = new InflightRequestHandle(asyncHandle, state.semaphore());
        }
        super.invoke(
                serviceId,
                operationId,
                input,
                ctx,
                asyncHandle);
    }

    /**
     * Logs the configured maximum at warn level and completes the handle with the error as a
     * normal result, not through setError.
     */
    private void setErrorHighNumberOfInflightRequests(AsyncHandle<MethodResult> asyncHandle) {
        LOGGER.warn(
            "Request rejected due to high number of inflight requests! " +
                "Maximum allowed is {0}. This can be changed from configuration",
            state.maxInflightRequestsCount()
        );
        MethodResult result = MethodResult
                .newErrorResult(this.highNumberOfInflightRequestsError);
        asyncHandle.setResult(result);

    }

    /**
     * Forwards progress unchanged and returns the permit on whichever of setResult or setError is
     * called.
     */
    class InflightRequestHandle extends AsyncHandle<MethodResult> {
        private final AsyncHandle<MethodResult> baseHandle;
        private final Semaphore semaphore;

        private InflightRequestHandle(AsyncHandle<MethodResult> baseHandle, Semaphore semaphore) {
            this.baseHandle = baseHandle;
            this.semaphore = semaphore;
        }

        @Override
        public void updateProgress(DataValue progress) {
            baseHandle.updateProgress(progress);
        }

        @Override
        public void setResult(MethodResult result) {
            // The permit is released before forwarding, so the slot is free again even before the
            // caller's handle has finished.
            semaphore.release();
            baseHandle.setResult(result);
        }

        @Override
        public void setError(RuntimeException error) {
            semaphore.release();
            baseHandle.setError(error);
        }
    }
}
