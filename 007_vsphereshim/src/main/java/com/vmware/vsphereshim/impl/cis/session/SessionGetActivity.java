/*
 * Reads the current vSphere session of the given VLSI client and finishes with its user name,
 * login time and last active time as a SessionTypes.Info. phaseBegin requests the service instance
 * content, and phaseGetCurrentSession builds a session manager stub from it and asks for the
 * current session. phaseOnGetCurrentSession then turns the answer into the result. Each
 * asynchronous call is registered by key in one phase and read back by that key in the next.
 */
package com.vmware.vsphereshim.impl.cis.session;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.cis.SessionTypes;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This activity implements the CIS Session get action as a
 * <code>SimpleActivity</code>.
 */
@TransientActivity
public class SessionGetActivity extends SimpleActivity<SessionTypes.Info> {
    /**
     * Calls on this instance name the next phase for the phase methods to return.
     */
    private static final SessionGetActivity PHASES = Phases.of(SessionGetActivity.class);

    private static final String SERVICE_INSTANCE_MOTYPE = "ServiceInstance";
    private static final String SERVICE_INSTANCE_MOID = "ServiceInstance";
    /**
     * Keys tying each registered future to the phase that reads its result.
     */
    private static final String RETRIEVE_CONTENT = "retrieveContent";
    private static final String GET_CURRENT_SESSION = "getCurrentSession";

    @SuppressWarnings("unused")
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
    private static final Logger logger = LoggerFactory.getLogger(SessionGetActivity.class);

    private Client vlsiClient; // The VLSI client for this operation

    /**
     * Set in phaseGetCurrentSession; no other phase reads it.
     */
    private SessionManager sessionManager;

    public SessionGetActivity(Client vlsiClient) {
        // Create a new handle and entity id for this transient activity.
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiClient = vlsiClient;
    }

    @Override
    public Phase phaseBegin() {
        ServiceInstance si = VlsiUtil.createStub(vlsiClient, SERVICE_INSTANCE_MOTYPE,
                SERVICE_INSTANCE_MOID, ServiceInstance.class);
        Future<ServiceInstanceContent> f = new BlockingFuture<ServiceInstanceContent>();
        si.retrieveContent(f);
        registerFuture(RETRIEVE_CONTENT, f);

        return PHASES.phaseGetCurrentSession();
    }

    public Phase phaseGetCurrentSession() {
        // The content requested in phaseBegin carries the session manager reference used for the
        // current-session query.
        ServiceInstanceContent content = (ServiceInstanceContent) getUncheckedFutureResult(RETRIEVE_CONTENT);
        ManagedObjectReference ref = content.getSessionManager();
        sessionManager = (SessionManager) vlsiClient.createStub(SessionManager.class, ref);

        Future<UserSession> f = new BlockingFuture<UserSession>();
        // Asks for the session of the client the stub was created from, which is the one passed to
        // the constructor.
        sessionManager.getCurrentSession(f);
        registerFuture(GET_CURRENT_SESSION, f);

        return PHASES.phaseOnGetCurrentSession();
    }

    public Phase phaseOnGetCurrentSession() {
        UserSession userSession = (UserSession) getUncheckedFutureResult(GET_CURRENT_SESSION);
        // A null session means the client holds no logged-in session, which is reported as
        // Unauthenticated rather than as an empty Info.
        if (userSession == null) {
            logger.info("Get attempt without a logged in session. Reporting Unauthenticated.");
            return finish(ErrorLib.createUnauthenticated());
        }

        // The builder takes the three fields by position: user name, then login time, then last
        // active time.
        SessionTypes.Info info = new SessionTypes.Info.Builder(userSession.getUserName(),
                userSession.getLoginTime(), userSession.getLastActiveTime()).build();

        return finish(info);
    }

}
