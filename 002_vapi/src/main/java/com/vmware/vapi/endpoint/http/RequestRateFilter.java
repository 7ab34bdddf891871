/*
 * Checks every request against a RequestRateLimiter before the rest of the filter chain runs. When
 * canServe() reports no capacity, the filter logs a warning and answers 429 on HTTP responses, or
 * throws ServletException for other response types; otherwise the request passes on unchanged.
 * init and destroy do nothing, so the limiter lives as long as the filter instance.
 */
package com.vmware.vapi.endpoint.http;

import com.vmware.vapi.endpoint.common.RequestRateLimiter;
import com.vmware.vapi.endpoint.log.Logger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class RequestRateFilter implements Filter {

    private static final Logger LOGGER = Logger.get(RequestRateFilter.class);
    private final RequestRateLimiter rateLimiter;

    public RequestRateFilter(int rateSize,
                             int rateTime,
                             String tag) {
        // One limiter is built per filter instance and shared by all requests it sees; the three
        // arguments go to it unchanged.
        this.rateLimiter = new RequestRateLimiter(rateSize, rateTime, tag);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request,
                         ServletResponse response,
                         FilterChain chain) throws IOException,
            ServletException {
        if (!rateLimiter.canServe()) {
            LOGGER.warn("Request rejected due to high request rate!");
            if (response instanceof HttpServletResponse) {
                HttpServletResponse httpResponse = (HttpServletResponse) response;
                // 429 Too Many Requests
                httpResponse.sendError(429, "Request rejected due to high request rate!");
                // Returning here keeps the rejected request out of the chain.
                return;
            }
            throw new ServletException("Request rejected due to high request rate!");
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {

    }
}
