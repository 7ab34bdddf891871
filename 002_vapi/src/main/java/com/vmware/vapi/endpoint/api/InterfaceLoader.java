/*
 * Lists the interfaces an API provider exposes, with every provider call made during the lookup
 * subject to an abort after the configured timeout.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ApiProviderStubImpl;
import com.vmware.vapi.core.InterfaceIdentifier;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public class InterfaceLoader {

    private final ScheduledExecutorService scheduledExecutor;
    private final int timeoutInMs;

    public InterfaceLoader(ScheduledExecutorService executor, int timeout)
    {
        this.scheduledExecutor = executor;
        this.timeoutInMs = timeout;
    }


    public Set<InterfaceIdentifier> getInterfaces(ApiProvider apiProvider) {
        // A new timed wrapper and stub are built on each call, so no state is shared between
        // lookups.
        ApiProviderStubImpl provider = new ApiProviderStubImpl(new TimedApiProvider(apiProvider, scheduledExecutor, timeoutInMs));
        return provider.getInterfaceIdentifiers();
    }
}
