/*
 * Reconnects a host through four phases. phaseBegin builds a stub for the host ID and requests its
 * runtime info. phaseReconnect fails with NotFound or AlreadyInDesiredState, or else starts a
 * reconnect. phaseOnReconnectTaskReturn hands the returned task reference to the task monitor, and
 * phaseOnReconnectComplete finishes once that monitor's future completes. Each phase reads the
 * future that the phase before it registered under a tag string, and the host stub is kept in a
 * field so a later phase can reuse it.
 */
package com.vmware.vsphereshim.impl.vcenter.host;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.AlreadyInDesiredState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VLSILib;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of an activity that can be submitted to the default activity manager,
 * which will execute the logic for the com.vmware.vcenter.Host.connect() API call.
 *
 */
@TransientActivity
public class ConnectActivity extends SimpleActivity<Void> {
    private static final ConnectActivity PHASES = Phases.of(ConnectActivity.class);

    /**
     * The managed object type name passed to VLSILib.createStub together with the host ID.
     */
    private static final String HOST_MO_TYPE = "HostSystem";

    private static final String RECONNECT_HOST = "ReconnectHost";
    private static final String MONITOR_RECONNECT_HOST_TASK = "MonitorReconnectHostTask";
    private static final String GET_RUNTIME_INFO = "GetRuntimeInfo";

    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

    private static final Logger logger = LoggerFactory.getLogger(ConnectActivity.class);

    private Client vlsiClient;

    /**
     * This field is injected rather than passed to the constructor, so phaseOnReconnectTaskReturn
     * depends on injection having run first.
     */
    @Autowired
    private VcTaskMonitor vcTaskMonitor;

    private String hostId;
    /**
     * Set in phaseBegin and reused in phaseReconnect for the reconnect call.
     */
    private HostSystem host;

    public ConnectActivity(Client vlsiClient, String hostId) {
        super(VapiUtil.newHandle(), VapiUtil.newEntityId());

        this.vlsiClient = vlsiClient;
        this.hostId = hostId;
    }

    public Phase phaseBegin() {

        this.host = VLSILib.createStub(this.vlsiClient,
                                      this.hostId, HOST_MO_TYPE, HostSystem.class);

        // Check if already connected.
        Future<RuntimeInfo> getRuntimeInfoFuture = new BlockingFuture<>();
        // The runtime info is fetched first so that the connection state can be checked before any
        // reconnect is attempted.
        this.host.getRuntime(getRuntimeInfoFuture);
        this.registerFuture(GET_RUNTIME_INFO, getRuntimeInfoFuture);

        return PHASES.phaseReconnect();
    }

    public Phase phaseReconnect() {
        RuntimeInfo runtimeInfo;
        try {
            runtimeInfo = this.<RuntimeInfo>getFutureResult(GET_RUNTIME_INFO);
        } catch(ExecutionException e) {
            Throwable t = e.getCause();
            // Only a missing host maps to a specific NotFound error naming hostId; any other
            // failure becomes a generic error from ErrorLib.createError.
            if (t instanceof ManagedObjectNotFound) {
                return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
                                                             NotFound.class,
                                                             "com.vmware.api.vcenter.host.not_found",
                                                             this.hostId));
            } else {
                return finish(ErrorLib.createError());
            }
        }

        // Only the connected state counts as already done; every other state leads to a reconnect.
        if (runtimeInfo.connectionState == HostSystem.ConnectionState.connected) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.host.already_connected", new String[] { this.hostId });
            return finish(new AlreadyInDesiredState(Arrays.asList(new LocalizableMessage[] { msg }), null));
        } else {
            // Connect the host.

            Future<ManagedObjectReference> reconnectHostFuture = new BlockingFuture<>();
            // Both optional arguments are passed as null. The future yields a reference to the
            // task carrying out the reconnect, not the reconnect's outcome.
            this.host.reconnect(null, null, reconnectHostFuture);
            this.registerFuture(RECONNECT_HOST, reconnectHostFuture);

            return PHASES.phaseOnReconnectTaskReturn();
        }
    }

    public Phase phaseOnReconnectTaskReturn() {
        ManagedObjectReference reconnectHostTaskMoRef;
        try {
            reconnectHostTaskMoRef = this.<ManagedObjectReference>getFutureResult(RECONNECT_HOST);
        } catch(ExecutionException e) {
            // TODO: Parse task error and return apropriate vAPI error. Add any necessary messages for the error.
            return finish(ErrorLib.createError());
        }

        // The monitor returns a java.util.concurrent Future, not a vmomi one, and it is registered
        // under a tag in the same way. The next phase waits on its completion.
        java.util.concurrent.Future<Void> reconnectHostTask = this.vcTaskMonitor.monitorTask(reconnectHostTaskMoRef);
        this.registerFuture(MONITOR_RECONNECT_HOST_TASK, reconnectHostTask);

        return PHASES.phaseOnReconnectComplete();
    }

    public Phase phaseOnReconnectComplete() {
        // Connect task should have completed.
        try {
            // A failed task surfaces here as ExecutionException. On success the result carries no
            // value and is discarded.
            this.<Void>getFutureResult(MONITOR_RECONNECT_HOST_TASK);
        } catch(ExecutionException e) {
            // TODO: Parse task error and return apropriate vAPI error. Add any necessary messages for the error.
            return finish(ErrorLib.createError());
        }

        // Calling finish with no argument ends this Void activity as a success.
        return finish();
    }
}
