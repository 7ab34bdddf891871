/*
 * Logs out the session held by the given VLSI client and finishes with no value, or with an error
 * when logout fails. phaseBegin requests the service instance content, and phaseLogout builds a
 * session manager stub from it and starts the logout. phaseOnLogout then reads the logout result.
 * Each asynchronous call is registered by key in one phase and read back by that key in the next.
 */
package com.vmware.vsphereshim.impl.cis.session;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This activity implements the CIS Session delete action as a
 * <code>SimpleActivity</code>.
 */
@TransientActivity
public class SessionDeleteActivity extends SimpleActivity<Void> {
    /**
     * Calls on this instance name the next phase for the phase methods to return.
     */
    private static final SessionDeleteActivity PHASES = Phases.of(SessionDeleteActivity.class);

    private static final String SERVICE_INSTANCE_MOTYPE = "ServiceInstance";
    private static final String SERVICE_INSTANCE_MOID = "ServiceInstance";
    /**
     * Keys tying each registered future to the phase that reads its result.
     */
    private static final String RETRIEVE_CONTENT = "retrieveContent";
    private static final String LOGOUT = "logout";

    @SuppressWarnings("unused")
    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
    private static final Logger logger = LoggerFactory.getLogger(SessionDeleteActivity.class);

    private Client vlsiClient; // The VLSI client for this operation

    /**
     * Set only in phaseLogout; no other phase reads it.
     */
    private SessionManager sessionManager;

    public SessionDeleteActivity(Client vlsiClient) {
        // Create a new handle and entity id for this transient activity.
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());
        this.vlsiClient = vlsiClient;
    }

    @Override
    public Phase phaseBegin() {
        // Reaches the service instance, whose content holds the reference to the session manager
        // used for logout.
        ServiceInstance si = VlsiUtil.createStub(vlsiClient, SERVICE_INSTANCE_MOTYPE,
                SERVICE_INSTANCE_MOID, ServiceInstance.class);

        Future<ServiceInstanceContent> f = new BlockingFuture<ServiceInstanceContent>();
        si.retrieveContent(f);
        registerFuture(RETRIEVE_CONTENT, f);

        return PHASES.phaseLogout();
    }

    public Phase phaseLogout() {
        ServiceInstanceContent content = (ServiceInstanceContent) getUncheckedFutureResult(RETRIEVE_CONTENT);
        ManagedObjectReference ref = content.getSessionManager();
        sessionManager = (SessionManager) vlsiClient.createStub(SessionManager.class, ref);

        Future<Void> f = new BlockingFuture<Void>();
        // Logs out the session of the client the stub was created from, which is the one passed to
        // the constructor.
        sessionManager.logout(f);
        registerFuture(LOGOUT, f);

        return PHASES.phaseOnLogout();
    }

    public Phase phaseOnLogout() {
        try {
            // The Void result is discarded; only whether the call threw matters.
            getFutureResult(LOGOUT);
            return finish();
        } catch (ExecutionException e) {
            // Finishes with the fault that caused the ExecutionException, after mapping it.
            return finish(getVapiErrorForLogout(e.getCause()));
        }
    }

    /**
     * Maps a NotAuthenticated fault to the vAPI Unauthenticated error; any other throwable is
     * returned unchanged.
     */
    private Throwable getVapiErrorForLogout(Throwable t) {
        if (t instanceof NotAuthenticated) {
            t = ErrorLib.createUnauthenticated();
        }

        return t;
    }

}
