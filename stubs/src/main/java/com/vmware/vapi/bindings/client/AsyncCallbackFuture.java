/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A callback that is also the future of the call's result; an error fails the future. */
public class AsyncCallbackFuture<T> extends AsyncCallback<T> implements Future<T> {
    private final CompletableFuture<T> future = new CompletableFuture<>();

    @Override
    public void onResult(T result) {
        future.complete(result);
    }

    @Override
    public void onError(RuntimeException error) {
        future.completeExceptionally(error);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }
}
