/*
 * Logs a vSphere session in with the credentials carried by a vAPI security context and finishes
 * with the new session id as a char array. phaseBegin fetches the service instance content, and
 * phaseOnRetrieveContent builds a session manager stub from it and picks a login path by
 * authentication scheme. phaseOnLogin then reads the login result and returns the id or a mapped
 * error. Each asynchronous call is registered under a string key in one phase and read back by
 * that key in the next. The sessionManager and requestContext fields carry state across these
 * phases.
 */
package com.vmware.vsphereshim.impl.cis.session;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.cis.authn.SamlAuthenticationData;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.UserPassSecurityContext;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vsphere.client.SolutionUser;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.security.PrivateKey;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This activity implements the CIS Session creation as a <code>SimpleActivity</code>.
 */
@TransientActivity
public class SessionCreateActivity extends SimpleActivity<char[]> {
    /**
     * Phase methods return calls made on this instance, such as PHASES.phaseOnLogin(), to name
     * which phase comes next.
     */
    private static final SessionCreateActivity PHASES = Phases.of(SessionCreateActivity.class);

    private static final String SERVICE_INSTANCE_MOTYPE = "ServiceInstance";
    private static final String SERVICE_INSTANCE_MOID = "ServiceInstance";
    /**
     * Keys passed to registerFuture; the following phase reads each result back by the same key,
     * so the two uses must match.
     */
    private static final String RETRIEVE_CONTENT = "retrieveContent";
    private static final String LOGIN = "login";

    @SuppressWarnings("unused")
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
    private static final Logger logger = LoggerFactory.getLogger(SessionCreateActivity.class);

    private Client vlsiClient; // The VLSI client for this operation
    private ExecutionContext.SecurityContext securityContext; // The input vAPI security context
    /**
     * Only the SAML-token path uses it, for its private key.
     */
    private SolutionUser solutionUser;

    /**
     * Set in phaseOnRetrieveContent and used by both login paths, so it is null until that phase
     * has run.
     */
    private SessionManager sessionManager;

    /**
     * Assigned only on the SAML-token path and null for user/password logins, which is why
     * phaseOnLogin checks it before clearing the sign info.
     */
    private RequestContextImpl requestContext;

    public SessionCreateActivity(Client vlsiClient, ExecutionContext.SecurityContext securityContext,
            SolutionUser solutionUser) {
        // Create a new handle and entity id for this transient activity.
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiClient = vlsiClient;
        this.securityContext = securityContext;
        this.solutionUser = solutionUser;
    }

    @Override
    public Phase phaseBegin() {
        return retrieveContent();
    }

    private Phase retrieveContent() {
        ServiceInstance si = VlsiUtil.createStub(vlsiClient, SERVICE_INSTANCE_MOTYPE,
                SERVICE_INSTANCE_MOID, ServiceInstance.class);

        Future<ServiceInstanceContent> f = new BlockingFuture<ServiceInstanceContent>();
        si.retrieveContent(f);
        registerFuture(RETRIEVE_CONTENT, f);

        return PHASES.phaseOnRetrieveContent();
    }

    public Phase phaseOnRetrieveContent() {
        // Reads the content requested in retrieveContent by its key; its session manager reference
        // is the object the login calls go through.
        ServiceInstanceContent content = (ServiceInstanceContent) getUncheckedFutureResult(RETRIEVE_CONTENT);
        ManagedObjectReference ref = content.getSessionManager();
        sessionManager = (SessionManager) vlsiClient.createStub(SessionManager.class, ref);

        // The authn_scheme_id property must be present, since toString is called on it directly.
        String authenticationScheme = securityContext
                .getProperty("authn_scheme_id")
                .toString();
        // Bearer and holder-of-key SAML schemes share one path; any other scheme ends the activity
        // as Unauthenticated without contacting the server.
        switch (authenticationScheme) {
            case "com.vmware.vapi.std.security.saml_bearer_token":
            case "com.vmware.vapi.std.security.saml_hok_token":
                return loginUsingSamlToken();
            case "com.vmware.vapi.std.security.user_pass":
                return loginUsingUsernamePassword();
            default: {
                logger.info(
                        "Login attempt with unsupported authentication scheme {}."
                                + "  Reporting Unauthenticated.",
                        authenticationScheme);
                return finish(ErrorLib.createUnauthenticated());
            }
        }

    }

    private Phase loginUsingUsernamePassword() {
        UserPassSecurityContext userPassCtx = SecurityContextFactory
                .parseUserPassSecurityContext(securityContext);

        String username = userPassCtx.getUser();
        // The login call takes a String, so the char array password is copied into one.
        String password = new String(userPassCtx.getPassword());
        Future<UserSession> f = new BlockingFuture<UserSession>();
        sessionManager.login(username, password, null, f);
        registerFuture(LOGIN, f);

        return PHASES.phaseOnLogin();
    }

    private Phase loginUsingSamlToken() {
        SamlAuthenticationData authnData = SecurityContextFactory
                .parseSamlSecurityContext(securityContext);
        SamlToken samlToken = authnData.getSamlToken();
        PrivateKey privateKey = solutionUser.getPrivateKey();

        // Sign the request with the solution user's private key and the SAML token.
        SignInfoImpl impl = new SignInfoImpl(privateKey, samlToken);

        // Set the request context with sign info that contains the key and SAML token.
        Stub stub = (Stub) sessionManager;
        // Reuses the stub's existing request context if it has one, otherwise attaches a new one,
        // so the sign info set next applies to calls made on this stub.
        requestContext = (RequestContextImpl) stub._getRequestContext();
        if (requestContext == null) {
            requestContext = new RequestContextImpl();
            stub._setRequestContext(requestContext);
        }
        requestContext.setSignInfo((SignInfo) impl);

        Future<UserSession> f = new BlockingFuture<UserSession>();
        // The request is signed through the request context set above, not by passing the token as
        // an argument.
        sessionManager.loginByToken(null, f);
        registerFuture(LOGIN, f);

        return PHASES.phaseOnLogin();

    }

    public Phase phaseOnLogin() {
        try {
            // This may throw InvalidLogin or NoPermission; the exception is
            // processed below and mapped to a vAPI error.
            getFutureResult(LOGIN);
            // Removes the sign info once login succeeds so the stub stops signing later calls;
            // skipped on user/password logins, where no request context was set.
            if (requestContext != null) {
                requestContext.setSignInfo(null);
            }

            // The session id is taken from the client binding's session rather than from the
            // returned UserSession.
            String sessionId = vlsiClient.getBinding().getSession().getId();

            return finish(sessionId.toCharArray());
        } catch (ExecutionException e) {
            // Finishes with the cause of the ExecutionException, which is the login fault, after
            // mapping it.
            return finish(getVapiErrorForLogin(e.getCause()));
        }
    }

    /**
     * Maps login faults to vAPI errors: InvalidLogin becomes Unauthenticated, NoPermission becomes
     * Unauthorized, and any other throwable is returned unchanged.
     */
    private Throwable getVapiErrorForLogin(Throwable t) {
        if (t instanceof InvalidLogin) {
            t = ErrorLib.createUnauthenticated();
        } else if (t instanceof NoPermission) {
            t = ErrorLib.createUnauthorized();
        }

        return t;
    }

}
