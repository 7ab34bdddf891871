/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings.client;

import com.vmware.vapi.core.ExecutionContext;

/** Settings of one client call: the execution context to send. */
public class InvocationConfig {
    private final ExecutionContext executionContext;

    public InvocationConfig(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }
}
