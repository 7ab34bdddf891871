/*
 * Decorates an API provider so each invocation is aborted if no result or error arrives within a
 * fixed number of milliseconds. Each invoke schedules an abort on the shared executor. It then
 * wraps the caller's handle in an abortable handle tied to the same abort handle. The scheduled
 * abort is cancelled when a result or error is set.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.DecoratorApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.internal.core.abort.AbortHandleImpl;
import com.vmware.vapi.internal.core.abort.AbortableAsyncHandle;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * {@link ApiProvider} that automatically aborts operations that don't complete in predefined time
 */
public class TimedApiProvider extends DecoratorApiProvider {
    private final static Logger LOGGER = Logger.get(TimedApiProvider.class);
    private ScheduledExecutorService executor;
    private Integer timeInMs;

    public TimedApiProvider(ApiProvider decoratedProvider, ScheduledExecutorService executor, Integer timeInMs) {
        super(decoratedProvider);
        this.executor = executor;
        this.timeInMs = timeInMs;
    }

    @Override
    public void invoke(final String serviceId,
            final String operationId,
            final DataValue input,
            final ExecutionContext ctx,
            final AsyncHandle<MethodResult> asyncHandle) {
        AbortHandleImpl ahi = new AbortHandleImpl();

        // The executor must accept the task; if it rejects it, schedule throws before the call is
        // forwarded to the decorated provider.
        final ScheduledFuture<?> abortFuture = executor.schedule(
                () -> {
                    LOGGER.trace("Operation did not complete in {0}ms. Aborting", timeInMs);
                    ahi.abort();
                }, timeInMs, TimeUnit.MILLISECONDS);

        AbortableAsyncHandle<MethodResult> abortAsyncHandle = new AbortableAsyncHandle<MethodResult>(asyncHandle, ahi) {
            @Override
            public void setResult(MethodResult result) {
                // Cancelling stops an abort that has not yet run; if the abort already fired,
                // cancel has no effect and the result is still handed on.
                abortFuture.cancel(true);
                super.setResult(result);
            }

            @Override
            public void setError(RuntimeException error) {
                abortFuture.cancel(true);
                super.setError(error);
            }
        };

        decoratedProvider.invoke(serviceId, operationId, input, ctx, abortAsyncHandle);
    }

}
