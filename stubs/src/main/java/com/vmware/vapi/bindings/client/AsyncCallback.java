/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings.client;

import com.vmware.vapi.std.Progress;

/** Receives the progress, then the result or the error, of an asynchronous client call. */
public abstract class AsyncCallback<T> {

    public void onProgress(Progress progress) {
    }

    public abstract void onResult(T result);

    public abstract void onError(RuntimeException error);
}
