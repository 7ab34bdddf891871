/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;

/** Receives the progress, then the result or the error, of an asynchronous call. */
public abstract class AsyncHandle<T> {

    public abstract void updateProgress(DataValue progress);

    public abstract void setResult(T result);

    public abstract void setError(RuntimeException error);
}
