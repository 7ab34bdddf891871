/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings.server;

import com.vmware.vapi.core.ExecutionContext;

/** The context of one call served by a provider. */
public class InvocationContext {
    private final ExecutionContext executionContext;

    public InvocationContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }
}
