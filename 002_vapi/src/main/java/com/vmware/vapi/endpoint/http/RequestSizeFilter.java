/*
 * Throttles requests by their declared content length so that only a bounded number of large
 * bodies are processed at once. Requests at or below the minimum size go straight down the chain,
 * and those above the maximum are refused with 413. A request in between must first take a permit
 * from allowLargeRequests, then one from largeRequests, each within its own wait time in
 * milliseconds, and runs the chain only while holding both. Failing either wait, or being
 * interrupted, yields the 413 from throwError.
 */
package com.vmware.vapi.endpoint.http;

import com.vmware.vapi.endpoint.log.Logger;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 *  The filter limits the large request passes at a time,
 *  in order to avoid consuming all available heap memory.
 */
public class RequestSizeFilter implements Filter {

    private final static Logger LOGGER = Logger.get(RequestSizeFilter.class);

    /**
     * Both thresholds use strict comparison: a body of exactly the minimum passes freely, and one
     * of exactly the maximum still goes through the permits.
     */
    private final int largeRequestMinSizeBytes;
    private final int largeRequestMaxSizeBytes;
    private final int allowedLargeRequestsCount;
    private final int largeRequestsCount;

    private volatile int allowedLargeRequestsWaitTime;

    private volatile int largeRequestsWaitTime;

    private Semaphore largeRequests;
    private Semaphore allowLargeRequests;

    public RequestSizeFilter(int largeRequestMinSizeBytes,
                             int largeRequestMaxSizeBytes,
                             int allowedLargeRequestsCount,
                             int largeRequestsCount,
                             int allowedLargeRequestsWaitTime,
                             int largeRequestsWaitTime) {
        this.largeRequestMinSizeBytes = largeRequestMinSizeBytes;
        this.largeRequestMaxSizeBytes = largeRequestMaxSizeBytes;
        this.allowedLargeRequestsCount = allowedLargeRequestsCount;
        this.largeRequestsCount = largeRequestsCount;
        this.allowedLargeRequestsWaitTime = allowedLargeRequestsWaitTime;
        this.largeRequestsWaitTime = largeRequestsWaitTime;
        // Fair semaphores hand out permits in arrival order. With 10 and 2 permits, up to 10 large
        // requests can hold the first permit while waiting for the second, and at most 2 run the
        // chain at once. An 11th waits for the first permit and gets 413 if the wait times out.
        this.allowLargeRequests = new Semaphore(allowedLargeRequestsCount, true);
        this.largeRequests = new Semaphore(largeRequestsCount, true);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request,
                         ServletResponse response,
                         FilterChain chain) throws IOException,
            ServletException {

        // The servlet API returns -1 when the length is unknown, as with chunked bodies, so such
        // requests take the pass-through branch unless the minimum is negative.
        int requestSize = request.getContentLength();

        if (requestSize > this.largeRequestMinSizeBytes) {
            LOGGER.debug("Received large request of size ({0} bytes) ", requestSize);

            // Reject requests bigger than largeRequestMaxSizeBytes outright
            if (requestSize > this.largeRequestMaxSizeBytes) {
                handleSuperLargeRequest(requestSize, response);
                return;
            }

            boolean allowed = false;
            try {
                allowed = this.allowLargeRequests.tryAcquire(this.allowedLargeRequestsWaitTime, TimeUnit.MILLISECONDS);
                if (allowed) {
                    runRequests(request, response, chain);
                } else {
                    LOGGER.debug("Failed to acquire large requests pass.");
                    throwError(response);
                }
            } catch (InterruptedException e) {
                LOGGER.debug(e, "Thread interrupted. Failed to acquire large requests pass.");
                throwError(response);
            } finally {
                // Release only a permit that was acquired; releasing after a timed-out wait would
                // add a permit and permanently raise the limit.
                if (allowed) {
                    this.allowLargeRequests.release();
                }
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Oversized requests are refused before any permit is taken, so they never occupy a slot.
     */
    private void handleSuperLargeRequest(int requestSize, ServletResponse response) throws IOException, ServletException {
        LOGGER.warn("Received request ({0} bytes) bigger than the allowed request max size ({1} bytes)", requestSize,
                this.largeRequestMaxSizeBytes);
        if (response instanceof HttpServletResponse) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            httpResponse.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Request entity too large!");
            return;
        }
        throw new ServletException("Request entity too large!");
    }

    private void runRequests(ServletRequest request,
                             ServletResponse response, FilterChain chain) throws IOException, ServletException {
        boolean run = false;
        try {
            // The permit stays held for the whole chain call and is released in finally even if
            // the chain throws.
            run = this.largeRequests.tryAcquire(this.largeRequestsWaitTime, TimeUnit.MILLISECONDS);
            if (run) {
                LOGGER.debug("Allowing {0}", request);
                chain.doFilter(request, response);
            } else {
                LOGGER.debug("Failed to acquire lock for running large requests.");
                throwError(response);
            }
        } catch (InterruptedException e) {
            LOGGER.debug(e, "Thread interrupted. Failed to acquire lock for running large requests.");
            throwError(response);
        } finally {
            if (run) {
                this.largeRequests.release();
            }
        }
    }

    /**
     * For HTTP responses this sends 413 naming the minimum size and returns normally; only other
     * response types get a ServletException.
     */
    private void throwError(ServletResponse response) throws IOException, ServletException {
        if (response instanceof HttpServletResponse) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            httpResponse.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE,
                    String.format("Too many large requests of size bigger than %d ", this.largeRequestMinSizeBytes));
            return;
        }
        throw new ServletException(
                String.format("Too many large requests of size bigger than %d ", this.largeRequestMinSizeBytes));
    }

    @Override
    public void destroy() {
    }
}
