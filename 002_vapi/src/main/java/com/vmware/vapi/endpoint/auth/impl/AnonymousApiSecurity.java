/*
 * Serves calls to methods that the security scheme provider marks as open to anonymous access.
 * canTransform asks the provider, and transformAndInvoke forwards the call to the next provider.
 * The forwarded context keeps the application data but has a null security context.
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
 * {@link AnonymousApiSecurity} is an {@link EndpointSecurityContextTransformer}
 * implementation that will invoke operations that support anonymous access
 * (unsecured methods) with the underlying {@link ApiProvider}, keeping the
 * application data but dropping the security context.
 *
 */
public class AnonymousApiSecurity implements
        EndpointSecurityContextTransformer {

    private static final Logger LOGGER
        = Logger.get(AnonymousApiSecurity.class);

    @Override
    public boolean canTransform(MethodIdentifier method,
                                ExecutionContext.SecurityContext secCtx,
                                MasterSession session,
                                SecuritySchemeProvider securitySchemeProvider) {
        // Decides from the method alone and ignores the security context and the master session. A
        // caller holding credentials therefore lands here too, if this transformer is tried before
        // one that would also accept the call.
        return securitySchemeProvider.supportsAnonymous(method);
    }

    @Override
    public void transformAndInvoke(ExecutionContext ctx,
                                   MethodIdentifier method,
                                   DataValue input,
                                   MasterSession masterSession,
                                   SecuritySchemeProvider securitySchemeProvider,
                                   ApiProvider nextApiProvider,
                                   ApiProvider loginApiProvider,
                                   AsyncHandle<MethodResult> asyncHandle) {
        LOGGER.debug("Method {0} will be invoked anonymously.", method);
        // Passing null as the security context means the next provider sees no credentials.
        // Application data, such as a session id the dispatcher added, still reaches it.
        ExecutionContext newCtx
          = new ExecutionContext(ctx.retrieveApplicationData(), null);

        // The caller's handle receives the result or error directly, and the login provider
        // argument is not used.
        nextApiProvider.invoke(method.getInterfaceIdentifier().getName(), method.getName(), input,
                               newCtx, asyncHandle);
    }
}
