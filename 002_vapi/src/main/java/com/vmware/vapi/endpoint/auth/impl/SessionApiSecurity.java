/*
 * Serves methods that use a session scheme once a master session has been loaded. canTransform
 * accepts a call only if the scheme provider reports session support and a session is present.
 * transformAndInvoke finds the method session stored in the master session under the scheme's
 * session key. It then hands that session, the request, and this object's configured child-session
 * data, session manager facade and provider URL to a new SessionApiSecurityUtil, which performs
 * the call.
 */
package com.vmware.vapi.endpoint.auth.impl;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.endpoint.auth.EndpointSecurityContextTransformer;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.session.MasterSession;
import com.vmware.vapi.endpoint.session.MethodSession;
import com.vmware.vapi.endpoint.vapi.ApiMethodSessionScheme;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;
import com.vmware.vapi.endpoint.vapi.context.SessionManagerFacade;

import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

/**
 * {@link SessionApiSecurity} is an {@link EndpointSecurityContextTransformer}
 * implementation. It looks up the method session for the operation's session
 * scheme in the master session and invokes the operation through
 * {@link SessionApiSecurityUtil}.
 *
 */
public class SessionApiSecurity implements EndpointSecurityContextTransformer,
        InitializingBean {

    private static final Logger LOGGER
        = Logger.get(SessionApiSecurity.class);

    /**
     * Not used here directly; it is passed to each SessionApiSecurityUtil.
     */
    private SessionManagerFacade sessionManagerFacade;
    /**
     * Application data for child sessions, passed to each util as is. Startup does not require it
     * to be set.
     */
    private ExecutionContext.ApplicationData childSessionAppData;
    private String apiProviderUrl;
    /**
     * Returned as an error result when transformAndInvoke receives no master session.
     */
    private ErrorValue unauthenticatedError;

    /**
     * @param sessionManagerFacade the sessionManagerFacade to set
     */
    public void setSessionManagerFacade(
            SessionManagerFacade sessionManagerFacade) {
        this.sessionManagerFacade = sessionManagerFacade;
    }

    /**
     * @param childSessionAppData the appData for the child session
     */
    public void setChildSessionAppData(ExecutionContext.ApplicationData childSessionAppData) {
        this.childSessionAppData = childSessionAppData;
    }

    /**
     * @param apiProviderUrl the apiProviderUrl to set
     */
    public void setApiProviderUrl(String apiProviderUrl) {
        this.apiProviderUrl = apiProviderUrl;
    }

    public void setUnauthenticatedError(ErrorValue error) {
        this.unauthenticatedError = error;
    }

    @Override
    public boolean canTransform(MethodIdentifier method,
                                ExecutionContext.SecurityContext secCtx,
                                MasterSession session,
                                SecuritySchemeProvider securitySchemeProvider) {
        // Unlike the anonymous and OAuth transformers, this one looks at the master session rather
        // than the security context.
        return securitySchemeProvider.supportsSession(method) && session != null;
    }

    @Override
    public void transformAndInvoke(final ExecutionContext ctx,
                                   final MethodIdentifier method,
                                   final DataValue input,
                                   final MasterSession masterSession,
                                   SecuritySchemeProvider securitySchemeProvider,
                                   ApiProvider nextApiProvider,
                                   ApiProvider loginApiProvider,
                                   final AsyncHandle<MethodResult> asyncHandle) {
        // canTransform already rejects a null session. The else branch therefore matters only when
        // transformAndInvoke is called without that check.
        if (masterSession != null) {
            LOGGER.trace("Loaded master session for invoking method {0} with session", method);
            ApiMethodSessionScheme sessionScheme = securitySchemeProvider.getSessionScheme(method);
            // The scheme's session key selects which of the master session's method sessions is
            // used for this call.
            MethodSession apiSession
                = masterSession.lookupMethodSession(sessionScheme.sessionKey());

            // A new util is built for each call, so no per-request state is kept on this shared
            // transformer.
            SessionApiSecurityUtil sessionApiSecurityUtil
                = new SessionApiSecurityUtil(ctx, method, input, masterSession, securitySchemeProvider,
                                             nextApiProvider, loginApiProvider, asyncHandle, apiSession, sessionScheme,
                                             childSessionAppData, sessionManagerFacade, apiProviderUrl);
            sessionApiSecurityUtil.invokeSessionfullMethod();
        } else {
            LOGGER.debug("Method {0} requires session, but there is no master session opened.", method);
            // Reports failure as an error result, matching how the dispatcher answers when no
            // transformer applies.
            MethodResult result = MethodResult.newErrorResult(unauthenticatedError);
            asyncHandle.setResult(result);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Only these three are required at startup. childSessionAppData may still be null when it
        // reaches the util.
        Objects.requireNonNull(this.apiProviderUrl, "apiProviderUrl");
        Objects.requireNonNull(this.sessionManagerFacade, "sessionManagerFacade");
        Objects.requireNonNull(this.unauthenticatedError, "unauthenticatedError");
    }
}
