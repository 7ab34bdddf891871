/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings.server;

/** Where a provider answers one call: its result or its error. */
public abstract class AsyncContext<T> {

    public abstract InvocationContext getInvocationContext();

    public abstract void setResult(T result);

    public abstract void setError(RuntimeException error);
}
