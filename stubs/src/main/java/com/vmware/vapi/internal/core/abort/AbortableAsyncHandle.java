/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.internal.core.abort;

import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.data.DataValue;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Passes a call's answer on to another handle, once. When the abort handle aborts first, the
 * handle is answered with an error instead, and a later answer is dropped.
 */
public class AbortableAsyncHandle<T> extends AsyncHandle<T> {
    private final AsyncHandle<T> decorated;
    private final AtomicBoolean done = new AtomicBoolean();

    public AbortableAsyncHandle(AsyncHandle<T> decorated, AbortHandleImpl abortHandle) {
        this.decorated = decorated;
        abortHandle.addAbortListener(() -> setError(new IllegalStateException("The call was aborted")));
    }

    @Override
    public void updateProgress(DataValue progress) {
        if (!done.get()) {
            decorated.updateProgress(progress);
        }
    }

    @Override
    public void setResult(T result) {
        if (done.compareAndSet(false, true)) {
            decorated.setResult(result);
        }
    }

    @Override
    public void setError(RuntimeException error) {
        if (done.compareAndSet(false, true)) {
            decorated.setError(error);
        }
    }
}
