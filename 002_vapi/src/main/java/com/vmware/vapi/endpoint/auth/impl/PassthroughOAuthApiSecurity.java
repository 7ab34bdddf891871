/*
 * Lets calls through unchanged when the method supports OAuth and the request carries an access
 * token. canTransform checks both conditions, and transformAndInvoke forwards the original context
 * to the decorated provider without touching its security context.
 */
package com.vmware.vapi.endpoint.auth.impl;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.endpoint.auth.EndpointSecurityContextTransformer;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.session.MasterSession;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;

/**
 * {@link PassthroughOAuthApiSecurity} is an {@link EndpointSecurityContextTransformer}
 * implementation that will invoke operations which support oauth with the
 * underlying {@link ApiProvider} without modifying the specified
 * {@link ExecutionContext.SecurityContext}
 *
 */
public class PassthroughOAuthApiSecurity implements
        EndpointSecurityContextTransformer {

    private static final Logger LOGGER
        = Logger.get(PassthroughOAuthApiSecurity.class);

    @Override
    public boolean canTransform(MethodIdentifier method,
                                ExecutionContext.SecurityContext secCtx,
                                MasterSession session,
                                SecuritySchemeProvider securitySchemeProvider) {
        // Both conditions must hold. A null secCtx makes getProperty throw, and when called from
        // the dispatcher that exception is caught and reported on the handle.
        return securitySchemeProvider.supportsOAuth(method)
                && secCtx.getProperty("accessToken") != null;
    }

    @Override
    public void transformAndInvoke(ExecutionContext ctx,
                                   MethodIdentifier method,
                                   DataValue input,
                                   MasterSession masterSession,
                                   SecuritySchemeProvider securitySchemeProvider,
                                   ApiProvider decoratedProvider,
                                   ApiProvider loginApiProvider,
                                   AsyncHandle<MethodResult> asyncHandle) {
        LOGGER.trace("Invoking oauth2 method {0}", method);
        // The untouched context forwards the accessToken property exactly as the caller sent it.
        // This transformer performs no token checks of its own.
        decoratedProvider.invoke(method.getInterfaceIdentifier().getName(), method.getName(), input,
                                 ctx, asyncHandle);
    }
}
