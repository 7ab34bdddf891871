/*
 * Dispatches each incoming call through session loading and then security transformer selection.
 * invoke asks the session facade to load a session from the security context and continues in a
 * callback. On success, onSessionLoaded wraps the handle in a release decorator, adds the session
 * id to the application data, and gives the call to the first transformer whose canTransform
 * accepts it. If none accepts, the configured unauthenticated error is returned as a result. All
 * collaborators are injected through setters and must be non-null, which afterPropertiesSet
 * verifies.
 */
package com.vmware.vapi.endpoint.auth.impl;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.DecoratorApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.endpoint.auth.EndpointSecurityContextTransformer;
import com.vmware.vapi.endpoint.common.Callback;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.session.MasterSession;
import com.vmware.vapi.endpoint.session.SessionFacade;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.InitializingBean;

/**
 * This class will try to load the session for the given request. Once the
 * session load completes, the session id (if any) is added to the application
 * data and the request is handed to the first security context transformer
 * that can handle it. If no transformer can handle the request, it will
 * return unauthenticated error.
 *
 */
public class SecurityDispatcher extends DecoratorApiProvider implements
        InitializingBean {
    /**
     * Application-data key under which the master session id is stored for downstream providers.
     */
    public static final String SESSION_ID_PROPERTY = "vmwareSessionId";

    private static final Logger LOGGER
        = Logger.get(SecurityDispatcher.class);

    /**
     * Tried in list order. The first transformer that accepts a call handles it, so the order
     * decides precedence when several would match.
     */
    private List<EndpointSecurityContextTransformer> securityContextTranformers;
    private SessionFacade sessionFacade;
    private SecuritySchemeProvider securitySchemeProvider;
    /**
     * Sent back as an error result when no transformer accepts a call.
     */
    private ErrorValue unauthenticatedError;

    /**
     * Constructor
     *
     * @param decoratedProvider API provider to be decorated.
     */
    public SecurityDispatcher(ApiProvider decoratedProvider) {
        super(decoratedProvider);
    }

    /**
     * @param securityContextTranformers the securityContextTranformers to set
     */
    public void setSecurityContextTranformers(
            List<EndpointSecurityContextTransformer> securityContextTranformers) {
        this.securityContextTranformers = securityContextTranformers;
    }

    public List<EndpointSecurityContextTransformer> getSecurityContextTranformers() {
        return securityContextTranformers;
    }

    /**
     * @param sessionFacade the sessionFacade to set
     */
    public void setSessionfacade(SessionFacade sessionFacade) {
        this.sessionFacade = sessionFacade;
    }

    public void setSecuritySchemeProvider(SecuritySchemeProvider
            securitySchemeProvider) {
        this.securitySchemeProvider = securitySchemeProvider;
    }

    public void setUnauthenticatedError(ErrorValue error) {
        this.unauthenticatedError = error;
    }

    @Override
    public void invoke(String serviceId, String operationId, DataValue input,
                       ExecutionContext ctx,
                       AsyncHandle<MethodResult> asyncHandle) {
        // The identifier rebuilt from the two ids is what transformers are asked about and what
        // gets logged.
        final MethodIdentifier method
                = new MethodIdentifier(new InterfaceIdentifier(serviceId),
                                       operationId);
        ExecutionContext.SecurityContext security = ctx.retrieveSecurityContext();
        // Load session (if exists), callback handles the re-direction
        LOGGER.trace("Start loading the session.");
        // Nothing more happens in invoke. The request continues in the callback from
        // sessionLoadedListener, which calls onSessionLoaded or onSessionLoadFailed.
        sessionFacade.loadSession(security,
                sessionLoadedListener(ctx, method, input, asyncHandle));
    }

    /**
     * Captures the request arguments so the outcome of session loading is routed back to this
     * dispatcher with everything needed to finish the call.
     */
    private Callback<MasterSession> sessionLoadedListener(final ExecutionContext ctx,
            final MethodIdentifier method, final DataValue input,
            final AsyncHandle<MethodResult> asyncHandle) {

        return new Callback<MasterSession>() {
            @Override
            public void onResult(final MasterSession masterSession) {
                SecurityDispatcher.this.onSessionLoaded(ctx, method, input, asyncHandle,
                        masterSession);
            }

            @Override
            public void onError(RuntimeException error) {
                SecurityDispatcher.this.onSessionLoadFailed(asyncHandle, error);
            }
        };
    }

    private void onSessionLoaded(final ExecutionContext ctx,
            final MethodIdentifier method, final DataValue input,
            final AsyncHandle<MethodResult> asyncHandle,
            final MasterSession masterSession) {
        // The random uuid tags this request in the debug log and is also passed to the session
        // release decorator.
        String uuid = UUID.randomUUID().toString();
        LOGGER.debug(
                "Session loaded - {0}, method invoked - {1} with request uuid: {2} and application data {3}",
                masterSession, method, uuid, printApplicationData(ctx.retrieveApplicationData()));

        // Every outcome below, including the disallowed and exception paths, is reported through
        // nextAsyncHandle, so the decorator built here is always notified.
        AsyncHandle<MethodResult> nextAsyncHandle = sessionFacade
                .createReleaseSessionDecorator(asyncHandle, masterSession,
                                               method, uuid, ctx);

        // This step sits outside the try block, so an exception here is not caught by the handler
        // below.
        ExecutionContext newCtx = addSessionToExecutonContext(masterSession, ctx);
        try {
            ExecutionContext.SecurityContext secCtx = newCtx.retrieveSecurityContext();

            for (EndpointSecurityContextTransformer transformer : securityContextTranformers) {
                if (transformer.canTransform(method,
                                             secCtx,
                                             masterSession,
                                             securitySchemeProvider)) {
                    LOGGER.trace("The method {0} will be handled by {1} transformer",
                                 method,
                                 transformer);
                    // The dispatcher itself is passed as the login provider, so a transformer can
                    // send calls back through session loading and selection. decoratedProvider is
                    // the next step past this layer.
                    transformer.transformAndInvoke(newCtx,
                                                   method,
                                                   input,
                                                   masterSession,
                                                   securitySchemeProvider,
                                                   decoratedProvider,
                                                   this,
                                                   nextAsyncHandle);
                    LOGGER.debug("Method invoked {0} with session {1}", method, masterSession);
                    // Stopping at the first match guarantees that at most one transformer handles
                    // each request.
                    return;
                }
            }

            LOGGER.trace("Unable to find transformer that could handle the call to {0}", method);
            // Reached only when no transformer accepted the call. The caller gets an error result
            // rather than an exception.
            invokeDisallowed(nextAsyncHandle);

        } catch (RuntimeException e) {
            // Runtime exceptions thrown synchronously by canTransform or transformAndInvoke are
            // reported on the handle instead of escaping to the session facade's callback.
            LOGGER.error(e, "Unexpected error while creating security context.");
            nextAsyncHandle.setError(e);
        }
    }

    private ExecutionContext addSessionToExecutonContext(MasterSession masterSession,
            ExecutionContext ctx) {
        // With no session or no session id, the original context is returned unchanged. Otherwise
        // a new context gets the same security context and copied data plus the id; for example,
        // data {a=1} and id "s1" become {a=1, vmwareSessionId=s1}.
        if (masterSession != null && masterSession.id() != null) {
            HashMap<String, String> elements = new HashMap<>();
            ExecutionContext.ApplicationData data = ctx.retrieveApplicationData();
            if (data != null) {
               // Copy into a modifiable map before adding the session id.
               elements.putAll(data.getAllProperties());
            }
            // Written after the copy, so any vmwareSessionId the caller already sent is replaced
            // by the loaded session's id.
            elements.put(SESSION_ID_PROPERTY, new String(masterSession.id()));
            ExecutionContext.ApplicationData wireData = new ExecutionContext.ApplicationData(elements);
            ExecutionContext newCtx = new ExecutionContext(wireData,
                    ctx.retrieveSecurityContext());
            return newCtx;
        } else {
            return ctx;
        }
    }

    private void onSessionLoadFailed(final AsyncHandle<MethodResult> asyncHandle,
                               Throwable error) {
        LOGGER.trace(error, "Failed to load session.");
        // No transformer is tried. The original failure is kept as the cause of the reported
        // error.
        asyncHandle.setError(
                new RuntimeException("Cannot load session", error));
    }

    /**
     * Used only for the debug log, and yields null when the context has no application data.
     */
    private String printApplicationData(ExecutionContext.ApplicationData applicationData) {
        if (applicationData != null) {
            return "ApplicationData [wireData=" + applicationData.getAllProperties() + "]";
        }
        return null;
    }

    /**
     * Sets a result rather than an error, so the unauthenticated error reaches the caller as an
     * ordinary method error result.
     */
    void invokeDisallowed(AsyncHandle<MethodResult> asyncHandle) {
        MethodResult result = MethodResult.newErrorResult(unauthenticatedError);
        asyncHandle.setResult(result);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Checks every field declared by the object's runtime class, static ones included, and
        // fails naming the first null field. All four setters must therefore be called before use.
        for (Field f : getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }
}
