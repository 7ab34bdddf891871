/*
 * Returns monotonic milliseconds from System.nanoTime, which only suit measuring intervals.
 */
package com.vmware.vapi.endpoint.common;

import java.util.concurrent.TimeUnit;

public class TimeHelper {

    public static long elapsedTimeMillis() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }
}
