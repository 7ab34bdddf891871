/*
 * Forwards each request to the servlet that the current EndpointConfiguration maps under a fixed
 * key. The servlet is looked up on every call through a shared AtomicReference. Storing a new
 * configuration in that reference therefore changes where later requests go, without recreating
 * this servlet.
 */
package com.vmware.vapi.endpoint.common;

import com.vmware.vapi.endpoint.log.Logger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProxyServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.get(ProxyServlet.class);

    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    /** Servlet configuration */
    private final AtomicReference<EndpointConfiguration> conf;

    /** Servlet key */
    private final String servletKey;

    public ProxyServlet(AtomicReference<EndpointConfiguration> conf, String servletKey) {
        this.conf = conf;
        this.servletKey = servletKey;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.trace("service, sertvletKey={0}", servletKey);

        try {
            // conf.get() must already hold a configuration; a null there throws, and the request
            // ends in the 500 branch below.
            HttpServlet innerServlet = conf.get().getServlets().get(servletKey);
            if (innerServlet != null) {
                LOGGER.trace("servlet for key {0} found", servletKey);
                innerServlet.service(req, resp);
            } else {
                LOGGER.trace("Unable to find servlet with key {0}", servletKey);
                // A missing key gives status 503 with an empty body, not an error page.
                resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            }
        } catch (Exception e) {
            LOGGER.error(e, "Error processing the request.");
            resp.sendError(500);
        }
    }
}
