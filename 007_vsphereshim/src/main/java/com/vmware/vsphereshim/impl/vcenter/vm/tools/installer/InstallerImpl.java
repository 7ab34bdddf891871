/*
 * Serves the get, connect and disconnect installer operations, each by creating a VLSI client for
 * the request and submitting the matching activity to the shared executor. The future returned by
 * the executor is given an ActivityFutureCallback built from the request's asyncContext and
 * errorUtil, which passes the activity's result or failure on. The executor and errorUtil are
 * field-injected, while the two util objects come from the constructor.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.tools.installer;

import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.tools.InstallerProvider;
import com.vmware.vcenter.vm.tools.InstallerTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.springframework.beans.factory.annotation.Autowired;

public class InstallerImpl implements InstallerProvider {

    @Autowired
    private SimpleActivityExecutor executor;
    @Autowired
    private ErrorUtil errorUtil;
    private VapiUtil vapiUtil;
    private VlsiUtil vlsiUtil;

    /**
     * Only vlsiUtil and vapiUtil are set here; executor and errorUtil stay null until field
     * injection runs.
     */
    public InstallerImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
        this.vlsiUtil = vlsiUtil;
        this.vapiUtil = vapiUtil;
    }

    @Override
    public void get(String vm, AsyncContext<InstallerTypes.Info> asyncContext) {

    // A null client ends the call at once: no activity is submitted and no callback is attached.
    Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);

    if (vlsiClient == null) {
      return;
    }

        com.vmware.vapi.core.ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();
        // The vm string is handed unchanged to the activity, which converts it to a managed object
        // id in its first phase.
        InstallerGetActivity activity = new InstallerGetActivity(vlsiUtil, vlsiClient, executionContext, vm);
        com.google.common.util.concurrent.ListenableFuture<InstallerTypes.Info> future = executor.submit(activity);
        com.google.common.util.concurrent.Futures.addCallback(future, new com.vmware.vcenter.common.util.ActivityFutureCallback(
                asyncContext, errorUtil));
    }

    @Override
    public void connect(String vm, AsyncContext<Void> asyncContext) {

    Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);

    if (vlsiClient == null) {
      return;
    }

        com.vmware.vapi.core.ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();
        // Built with the same client and execution context as the other operations, so the mount
        // runs under this request's handle.
        InstallerConnectActivity activity = new InstallerConnectActivity(vlsiUtil, vlsiClient, executionContext, vm);
        com.google.common.util.concurrent.ListenableFuture<Void> future = executor.submit(activity);
        com.google.common.util.concurrent.Futures.addCallback(future, new com.vmware.vcenter.common.util.ActivityFutureCallback(
                asyncContext, errorUtil));
    }

    @Override
    public void disconnect(String vm, AsyncContext<Void> asyncContext) {

    Client vlsiClient = vlsiUtil.createVlsiClient(asyncContext);

    if (vlsiClient == null) {
      return;
    }

        com.vmware.vapi.core.ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();
        // Same flow as connect, but the activity unmounts the installer instead of mounting it.
        InstallerDisconnectActivity
                activity = new InstallerDisconnectActivity(vlsiUtil, vlsiClient, executionContext, vm);
        com.google.common.util.concurrent.ListenableFuture<Void> future = executor.submit(activity);
        com.google.common.util.concurrent.Futures.addCallback(future, new com.vmware.vcenter.common.util.ActivityFutureCallback(
                asyncContext, errorUtil));
    }

}
