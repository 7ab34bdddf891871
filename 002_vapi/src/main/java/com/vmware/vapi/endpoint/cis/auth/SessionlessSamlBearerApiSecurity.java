/*
 * Handles calls that carry a master session and whose method supports bearer tokens. It builds the
 * SAML bearer security context from that session through the inherited factory. Because it reuses
 * the inherited callback, a built context leads to the call on the next provider and a failure to
 * the unauthenticated error result. acceptBearerTokens is not consulted here.
 */
package com.vmware.vapi.endpoint.cis.auth;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.ExecutionContext.SecurityContext;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.endpoint.common.Callback;
import com.vmware.vapi.endpoint.session.MasterSession;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;

/**
 * Security context transformer for SAML bearer authentication.
 * The security context is built from the master session by the SAML
 * security context factory and placed in a new vAPI {@link ExecutionContext}.
 */
public class SessionlessSamlBearerApiSecurity extends SessionlessSamlApiSecurity {

    @Override
    public boolean canTransform(
            MethodIdentifier method,
            SecurityContext secCtx,
            MasterSession session,
            SecuritySchemeProvider securitySchemeProvider) {
        // Without a session there is nothing to build the bearer context from, so the request's
        // own token is never considered.
        if (session == null) {
            return false;
        }
        return securitySchemeProvider.supportsBearer(method);
    }

    @Override
    public void transformAndInvoke(
            ExecutionContext ctx,
            MethodIdentifier method,
            DataValue input,
            MasterSession masterSession,
            SecuritySchemeProvider securitySchemeProvider,
            ApiProvider nextApiProvider,
            ApiProvider loginApiProvider,
            AsyncHandle<MethodResult> asyncHandle) {
        // The request's security context is kept only for the failure log.
        SecurityContext security = ctx.retrieveSecurityContext();
        Callback<SecurityContext> bearerCb = acquireSecurityContextListener(
                ctx, method, input, security, nextApiProvider, asyncHandle);
        securityContextFactory.createSamlBearerTokenSecurityContext(masterSession, bearerCb, ctx);
    }
}
