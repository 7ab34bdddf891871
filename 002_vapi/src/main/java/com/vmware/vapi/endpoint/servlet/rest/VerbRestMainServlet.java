package com.vmware.vapi.endpoint.servlet.rest;

import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.request.EndpointHttpRequest;
import com.vmware.vapi.rest.ApiErrorRequestDispatcher;
import com.vmware.vapi.rest.marshalling.ErrorConverterUtil;
import com.vmware.vapi.rest.route.impl.VerbRequestHandler;
import com.vmware.vapi.std.errors.InternalServerError;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Objects;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Variant that dispatches through ApiErrorRequestDispatcher and writes responses with
 * VerbRequestHandler. Its fields shadow the parent's private fields of the same names, and service
 * is overridden, so this class never uses the parent's dispatcher and handler.
 */
public class VerbRestMainServlet extends RestMainServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.get(RestMainServlet.class);

    private ApiErrorRequestDispatcher requestDispatcher;
    private VerbRequestHandler handler;

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest
     * , javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        EndpointHttpRequest httpRequest = wrapHttpRequest(req);

        // The request is finished in the finally block unless the
        // dispatched servlet completed without an exception.
        boolean ok = false;

        // Unlike the parent, there is no RestException branch. Exceptions not caught here
        // propagate after the finally block runs.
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
        } catch (ApiError e) {
            LOGGER.trace(e, "Application error while processing request.");
            // Same conversion as the parent: no output, with the ApiError's ErrorValue as the
            // error.
            ErrorValue ev = (ErrorValue) e._getDataValue();
            MethodResult result = new MethodResult(null, ev);
            this.handler.writeResponse(req, resp, result, null);
        } catch (ServletException | IOException ex) {
            LOGGER.error(ex, "Failed to process request.");
            // Servlet and I/O failures are not shown to the client as such. They become a generic
            // InternalServerError built from a localizable message and are written like any other
            // method error.
            InternalServerError e = new InternalServerError.Builder(
                    ErrorConverterUtil.fetchLocalizableMessages("com.vmware.vapi.rest.internalServerError")).build();
            ErrorValue ev = (ErrorValue) e._getDataValue();
            MethodResult result = new MethodResult(null, ev);
            this.handler.writeResponse(req, resp, result, null);
        } finally {
            // Skipped on success so that a servlet which started async processing completes it
            // itself.
            if (!ok) {
                finishRequest(httpRequest);
            }
        }
    }

    @Override
    EndpointHttpRequest wrapHttpRequest(HttpServletRequest req) throws IOException {
        return new EndpointHttpRequest(req);
    }

    /**
     * Private copy of the parent's private method, which this class cannot call.
     */
    private void finishRequest(HttpServletRequest httpRequest) {
        // If async request has been started or promoted to appropriate async
        // dispatch
        // method, the context will contain given started context, but may be
        // expired
        // already. As such, we can/should check whether the async has started
        // for such
        // context.
        if (httpRequest.isAsyncStarted()) {
            // Operation execution has failed but request still succeeded,
            // meaning
            // that it is processed asynchronously. Let's close the request
            LOGGER.trace("Finishing request.");
            httpRequest.getAsyncContext().complete();
        }
    }
    /**
     * @param requestDispatcher
     *            ApiErrorRequestDispatcher instance used by this servlet
     *            instance.
     */
    public void setRequestDispatcher(ApiErrorRequestDispatcher requestDispatcher) {
        this.requestDispatcher = requestDispatcher;
    }

    public void setVApiRequestHandler(VerbRequestHandler handler) {
        this.handler = handler;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Checks only fields declared in VerbRestMainServlet, statics included, and not the
        // parent's. Each must be non-null, or startup fails naming the field.
        for (Field f : VerbRestMainServlet.class.getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }
}
