/*
 * Serves the vAPI NVMe adapter operations list, get, delete and create. Each method creates a vLSI
 * client from the async context, builds the matching activity and submits it to the executor. It
 * then returns at once, and ActivityFutureCallback passes the result or error back to the context.
 * The executor and error utility are field-injected, so they are set only after Spring wiring and
 * not inside the constructor.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.nvme;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.hardware.adapter.NvmeProvider;
import com.vmware.vcenter.vm.hardware.adapter.NvmeTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * vAPI facade
 */
public class NvmeImpl implements NvmeProvider {

  @Autowired
  private SimpleActivityExecutor executor;
  @Autowired
  private ErrorUtil errorUtil;

  private VapiUtil vapiUtil;
  private VlsiUtil vlsiUtil;

  public NvmeImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
    this.vlsiUtil = vlsiUtil;
    this.vapiUtil = vapiUtil;
  }

  @Override
  public void list(String vm, AsyncContext<List<NvmeTypes.Summary>> context) {
    // With no client, the method returns without submitting an activity.
    Client vlsiClient = vlsiUtil.createVlsiClient(context);
    if (vlsiClient == null) {
      return;
    }

    ExecutionContext executionContext = context.getInvocationContext().getExecutionContext();

    NvmeListActivity activity = new NvmeListActivity(vlsiUtil, vlsiClient,
                                                     executionContext, vm);
    ListenableFuture<List<NvmeTypes.Summary>> future = executor.submit(activity);

    Futures.addCallback(future, new ActivityFutureCallback<>(context, errorUtil));
  }

  @Override
  public void get(String vm, String adapter, AsyncContext<NvmeTypes.Info> context) {
    Client vlsiClient = vlsiUtil.createVlsiClient(context);
    if (vlsiClient == null) {
      return;
    }

    ExecutionContext executionContext = context.getInvocationContext().getExecutionContext();

    NvmeGetActivity activity = new NvmeGetActivity(vlsiUtil, vlsiClient,
                                                   executionContext, vm, adapter);
    ListenableFuture<NvmeTypes.Info> future = executor.submit(activity);

    Futures.addCallback(future, new ActivityFutureCallback<>(context, errorUtil));
  }

  @Override
  public void delete(String vm, String adapter, AsyncContext<Void> context) {
    Client vlsiClient = vlsiUtil.createVlsiClient(context);
    if (vlsiClient == null) {
      return;
    }

    ExecutionContext executionContext = context.getInvocationContext().getExecutionContext();

    NvmeDeleteActivity activity = new NvmeDeleteActivity(vlsiUtil, vlsiClient,
                                                         executionContext, vm, adapter);
    ListenableFuture<Void> future = executor.submit(activity);

    Futures.addCallback(future, new ActivityFutureCallback<>(context, errorUtil));
  }

  @Override
  public void create(String vm, NvmeTypes.CreateSpec spec, AsyncContext<String> context) {
    Client vlsiClient = vlsiUtil.createVlsiClient(context);
    if (vlsiClient == null) {
      return;
    }

    ExecutionContext executionContext = context.getInvocationContext().getExecutionContext();

    // Unlike the other operations, create also passes a query factory obtained from the context.
    NvmeCreateActivity activity = new NvmeCreateActivity(vlsiUtil, vapiUtil.getQueryFactory(context),
            vlsiClient, executionContext, vm, spec);

    ListenableFuture<String> future = executor.submit(activity);

    Futures.addCallback(future, new ActivityFutureCallback<>(context, errorUtil));
  }

}
