/*
 * Holds the configured in-flight limit and a semaphore sized to it, which
 * InflightRequestLimitedProvider reads.
 */
package com.vmware.vapi.endpoint.vapi.interposers;

import java.util.concurrent.Semaphore;

public class InflightRequestLimitedProviderState {
    private final Semaphore semaphore;
    private final int maxInflightRequestsCount;

    public InflightRequestLimitedProviderState(int maxInflightRequestsCount) {
        this.maxInflightRequestsCount = maxInflightRequestsCount;
        // One permit per allowed request; a count of zero or less gives a semaphore the provider
        // never uses.
        this.semaphore = new Semaphore(maxInflightRequestsCount);
    }

    public Semaphore semaphore() {
        return semaphore;
    }

    public int maxInflightRequestsCount() {
        return maxInflightRequestsCount;
    }
}
