/*
 * Decides whether a call can run with SAML authentication and, if so, runs it with a new SAML
 * security context. canTransform accepts a call with a session when the method supports
 * holder-of-key. Without a session, it accepts the call when the method supports the request
 * token's confirmation type, and bearer tokens also need acceptBearerTokens. transformAndInvoke
 * builds the context from the session at once, or asks the factory for an act-as context through a
 * callback when only a request token exists. onAcquiredSecurityContext then forwards the call, and
 * a failed acquisition returns the configured unauthenticated error.
 */
package com.vmware.vapi.endpoint.cis.auth;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.ExecutionContext.SecurityContext;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.endpoint.auth.EndpointSecurityContextTransformer;
import com.vmware.vapi.endpoint.common.Callback;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.session.MasterSession;
import com.vmware.vapi.endpoint.sso.context.SamlSecurityContextFactory;
import com.vmware.vapi.endpoint.sso.context.SamlTokenExtractor;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;

import java.lang.reflect.Field;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

/**
 * Sessionless security context transformer for SAML authentication.
 * It acquires the SAML token from the security context and using it
 * invokes the API asynchronously.
 */
public class SessionlessSamlApiSecurity implements EndpointSecurityContextTransformer,
                                                   InitializingBean {

    private static final Logger LOGGER = Logger.get(SessionlessSamlApiSecurity.class);

    /**
     * Factory for SAML security context.
     */
    protected SamlSecurityContextFactory securityContextFactory;
    /**
     * Whether SAML Bearer tokens are accepted or rejected by this component.
     */
    private boolean acceptBearerTokens = true;
    /**
     * Tool to extract the SAML token from a security context.
     */
    protected SamlTokenExtractor tokenExtractor = new SamlTokenExtractor();

    /**
     * Unauthenticated error returned to the caller when SAML authentication
     * cannot be performed.
     */
    private ErrorValue unauthenticatedError;

    public void setSecurityContextFactory(SamlSecurityContextFactory securityContextFactory) {
        this.securityContextFactory = securityContextFactory;
    }

    public void setTokenExtractor(SamlTokenExtractor tokenExtractor) {
        this.tokenExtractor = tokenExtractor;
    }

    public void setAcceptBearerTokens(boolean acceptBearerTokens) {
        this.acceptBearerTokens = acceptBearerTokens;
    }

    public void setUnauthenticatedError(ErrorValue error) {
        this.unauthenticatedError = error;
    }

    @Override
    public boolean canTransform(
            MethodIdentifier method, SecurityContext secCtx,
            MasterSession session, SecuritySchemeProvider securitySchemeProvider) {
        if (session != null) {
            // an existing session holds a SAML token from an earlier
            // authentication, so only HoK support of the method matters
            return securitySchemeProvider.supportsHoK(method);
        }

        // Without a session the decision rests on the token carried by the request, and no token
        // means false.
        SamlToken samlToken = tokenExtractor.getSamlToken(secCtx);
        if (samlToken != null) {
            ConfirmationType tokenType = samlToken.getConfirmationType();
            // Example: a bearer token, with acceptBearerTokens true, on a method that supports
            // only holder-of-key gives false; any other confirmation type also gives false.
            if ((ConfirmationType.HOLDER_OF_KEY.equals(tokenType) &&
                    securitySchemeProvider.supportsHoK(method)) ||
                    (ConfirmationType.BEARER.equals(tokenType) &&
                    acceptBearerTokens &&
                    securitySchemeProvider.supportsBearer(method))) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void transformAndInvoke(final ExecutionContext ctx,
                       final MethodIdentifier method,
                       final DataValue input,
                       final MasterSession masterSession,
                       SecuritySchemeProvider securitySchemeProvider,
                       ApiProvider nextApiProvider,
                       ApiProvider loginApiProvider,
                       final AsyncHandle<MethodResult> asyncHandle) {
        if (masterSession != null) {
            try {
                // The try also covers the invoke inside onAcquiredSecurityContext, so a
                // RuntimeException from either the factory or the next provider becomes the
                // handle's error.
                SecurityContext secCtxt = securityContextFactory.createSamlSecurityContextFromSession(masterSession);
                onAcquiredSecurityContext(ctx, method, input, nextApiProvider, asyncHandle, secCtxt);
            } catch (RuntimeException ex) {
                LOGGER.info(ex,
                        "Cannot invoke api {0} with stored in session SAML token",
                        method);
                asyncHandle.setError(ex);
            }
        } else {
            final SecurityContext security = ctx.retrieveSecurityContext();
            SamlToken samlToken = tokenExtractor.getSamlToken(security);
            if (samlToken == null) {
                // SAML token is completely unknown
                MethodResult result = MethodResult.newErrorResult(unauthenticatedError);
                asyncHandle.setResult(result);
                return;
            }
            // Repeats the canTransform rule, so bearer tokens are refused even if this method is
            // reached without that check.
            if (!acceptBearerTokens && samlToken.getConfirmationType() == ConfirmationType.BEARER) {
                // SAML token is known and is BEARER but the corresponding
                // provider of this filter is not set to accept BEARER tokens
                LOGGER.trace("Rejecting bearer token {0}", samlToken);
                MethodResult result = MethodResult.newErrorResult(unauthenticatedError);
                asyncHandle.setResult(result);
                return;
            }
            // The original security context is passed in only for the failure log.
            Callback<SecurityContext> cb = acquireSecurityContextListener(
                    ctx, method, input, security, nextApiProvider, asyncHandle);
            // The outcome arrives through cb: onResult continues the call, and onError ends it
            // with the unauthenticated error.
            securityContextFactory.createActAsSecurityContext(samlToken, cb, ctx);
        }
    }

    /**
     * Protected so subclasses reuse the same success and failure handling with their own way of
     * acquiring the context.
     */
    protected Callback<SecurityContext> acquireSecurityContextListener(
            final ExecutionContext ctx, final MethodIdentifier method,
            final DataValue input, final SecurityContext security,
            final ApiProvider nextApiProvider,
            final AsyncHandle<MethodResult> asyncHandle) {
        Callback<SecurityContext> cb = new Callback<SecurityContext>() {

            @Override
            public void onResult(SecurityContext result) {
                onAcquiredSecurityContext(
                        ctx, method, input, nextApiProvider, asyncHandle, result);
            }

            @Override
            public void onError(RuntimeException error) {
                onAcquireSecurityContextFailed(method, security, asyncHandle, error);
            }
        };
        return cb;
    }

    protected void onAcquiredSecurityContext(
            ExecutionContext ctx,
            MethodIdentifier method,
            DataValue input,
            ApiProvider nextApiProvider,
            AsyncHandle<MethodResult> asyncHandle,
            SecurityContext result) {
        LOGGER.trace("Acquired SAML token and invoking sessionless method {0}", method);
        // reconstruct the current ExecutionContext to hold the newly created
        // security context
        ExecutionContext newCtx =
                new ExecutionContext(ctx.retrieveApplicationData(), result);
        // The new context keeps the application data but carries the acquired security context.
        // The next provider is addressed by interface name and method name and completes
        // asyncHandle itself.
        nextApiProvider.invoke(method.getInterfaceIdentifier().getName(), method.getName(),
                               input, newCtx, asyncHandle);
    }

    protected void onAcquireSecurityContextFailed(
            MethodIdentifier method,
            SecurityContext security,
            AsyncHandle<MethodResult> asyncHandle,
            RuntimeException error) {
        LOGGER.trace(error,
                "Cannot acquire SAML token for invoking sessionless method {0} "
                + "using security context {1}", method, security);
        // The acquisition error is only logged at trace level; the caller gets the same
        // unauthenticated error whatever the cause.
        asyncHandle.setResult(MethodResult.newErrorResult(unauthenticatedError));
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Only fields declared by the runtime class are checked. For this exact class,
        // acceptBearerTokens is boxed and never null, while the factory, extractor and
        // unauthenticated error must be set.
        for (Field f : getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }

}
