package com.vmware.vapi.endpoint.servlet.rest;

import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.request.EndpointHttpRequest;
import com.vmware.vapi.rest.RequestDispatcher;
import com.vmware.vapi.rest.RestException;
import com.vmware.vapi.rest.dispatch.impl.VApiRequestHandler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Objects;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;

/**
 * Front servlet for REST calls. It wraps the request, lets the RequestDispatcher pick the servlet
 * that serves it, and turns failures into error responses through the VApiRequestHandler.
 */
public class RestMainServlet extends HttpServlet implements InitializingBean {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.get(RestMainServlet.class);

    private RequestDispatcher requestDispatcher;
    private VApiRequestHandler handler;

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest
     * , javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	// Dispatch, execution and clearBody all work on this wrapper, while error responses are
    	// still written against the original request.
    	EndpointHttpRequest httpRequest = wrapHttpRequest(req);

        // The request is finished in the finally block unless the
        // dispatched servlet completed without an exception.
        boolean ok = false;
        try {
            Servlet servletToExecute = this.requestDispatcher.dispatch(httpRequest);
            LOGGER.trace("Executing servlet: {0}...", servletToExecute);
            servletToExecute.service(httpRequest, resp);
            LOGGER.trace("Processing finished successfully...");
            // all content is consumed at this point so it is safe to clear it
            // if some caching should be added this needs to be implemented at
            // separate place
            httpRequest.clearBody();
            ok = true;

        } catch (RestException ex) {
            LOGGER.debug(ex, "Failed to process request.");
            handler.writeException(req, resp, ex);
        } catch (ApiError e) {
            LOGGER.trace(e, "Application error while processing request.");
            // An ApiError becomes a MethodResult with no output and the error's ErrorValue, so it
            // is written like an ordinary method error.
            ErrorValue ev = (ErrorValue) e._getDataValue();
            MethodResult result = new MethodResult(null, ev);

            this.handler.writeResponse(req, resp, result, null);
        } catch (ServletException | IOException ex) {
            LOGGER.error(ex, "Failed to process request.");
            handler.writeException(req, resp, ex);
        } finally {
            // This also runs for exceptions not caught above, which still propagate after it.
            if (!ok) {
               finishRequest(httpRequest);
            }
        }
    }

    /**
     * Package-private and overridden by VerbRestMainServlet. Both service methods get their
     * wrapper only from here.
     */
    EndpointHttpRequest wrapHttpRequest(HttpServletRequest req) throws IOException {
    	return new EndpointHttpRequest(req);
	}

    /**
     * Only an async context that was started is completed; a synchronous request is ended by the
     * container. On success this is not called, so a servlet that went async keeps the duty to
     * complete it.
     */
    private void finishRequest(HttpServletRequest httpRequest) {
        // If async request has been started or promoted to appropriate async dispatch
        // method, the context will contain given started context, but may be expired
        // already. As such, we can/should check whether the async has started for such
        // context.
        if (httpRequest.isAsyncStarted()) {
            // Operation execution has failed but request still succeeded, meaning
            // that it is processed asynchronously. Let's close the request
            LOGGER.trace("Finishing request.");
            httpRequest.getAsyncContext().complete();
        }
    }
    /**
     * @param requestDispatcher
     *            RequestDispatcher instance used by this servlet instance.
     */
    public void setRequestDispatcher(RequestDispatcher requestDispatcher) {
        this.requestDispatcher = requestDispatcher;
    }

    public void setVApiRequestHandler(VApiRequestHandler handler) {
        this.handler = handler;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Every declared field, static ones included, must be non-null once Spring has set the
        // properties; otherwise startup fails with a NullPointerException naming the field.
        for (Field f : RestMainServlet.class.getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }
}
