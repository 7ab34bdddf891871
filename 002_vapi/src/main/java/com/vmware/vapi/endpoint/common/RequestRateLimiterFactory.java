/*
 * Creates a new RequestRateLimiter on each call, passing its arguments straight through.
 */
package com.vmware.vapi.endpoint.common;

public class RequestRateLimiterFactory {

    public RequestRateLimiter createLimiter(int rateSize, int rateTime, String tag) {
        return new RequestRateLimiter(rateSize, rateTime, tag);
    }
}
