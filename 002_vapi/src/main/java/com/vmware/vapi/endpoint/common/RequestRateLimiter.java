package com.vmware.vapi.endpoint.common;

import com.vmware.vapi.endpoint.log.Logger;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The target of this class is to implement a rate limiter based on the generic cell rate algorithm (GCRA)
 */

public class RequestRateLimiter {

    private static final Logger LOGGER = Logger.get(RequestRateLimiter.class);

    private final double rateCount;
    private final double rateInterval;
    private final String tag;

    private volatile long lastCheck;
    private volatile double allowance;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Create new {@link RequestRateLimiter}
     * @param rateCount maximum count of served elements
     * @param rateInterval maximum interval accounting the served elements
     * @param tag a tag to distinct logging blocks
     */
    public RequestRateLimiter(int rateCount, int rateInterval, String tag) {
        this.rateCount = rateCount;
        // rateInterval is given in seconds and stored in milliseconds, because TimeHelper returns
        // milliseconds.
        this.rateInterval = rateInterval * 1000;
        this.tag = tag;

        this.lastCheck = TimeHelper.elapsedTimeMillis();
        // The limiter starts full, so a burst of up to rateCount requests passes immediately.
        this.allowance = rateCount;
    }

    /**
     * Calculate the ability to serve a request based on the cell rate algorithm.
     *
     * @return True if the request can be served. False if the request should not be served.
     */
    public boolean canServe() {

        // A zero or negative count or interval disables limiting entirely.
        if(this.rateCount <= 0 || this.rateInterval <= 0) {
            return true;
        }

        lock();
        try {
            long current = TimeHelper.elapsedTimeMillis();
            long timePassed = current - lastCheck;
            lastCheck = current;
            // The refill is timePassed times rateCount/rateInterval. For example, with 10 requests
            // per 1 s (1000 ms), 250 ms adds 2.5, which is then capped at 10.
            allowance = allowance + (timePassed * (this.rateCount / this.rateInterval));
            if (allowance > rateCount) {
                allowance = rateCount;
            }

            // At least one whole unit must be available. Rejections do not consume allowance.
            if (Double.compare(allowance, 1.0) < 0) {
                LOGGER.debug("[{1}] Request cannot be served - allowance is: {0}", allowance, this.tag);
                return false;
            } else {
                allowance = allowance - 1.0;
                LOGGER.debug("[{1}] Request can be served - new allowance is: {0}", allowance, this.tag);
                return true;
            }
        } finally {
            unlock();
        }
    }

    void lock() {
        this.lock.lock();
    }

    void unlock() {
        this.lock.unlock();
    }
}
