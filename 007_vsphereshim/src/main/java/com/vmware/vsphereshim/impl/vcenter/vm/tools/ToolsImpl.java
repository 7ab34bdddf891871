package com.vmware.vsphereshim.impl.vcenter.vm.tools;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.common.util.ActivityFutureCallback;
import com.vmware.vcenter.common.util.ErrorUtil;
import com.vmware.vcenter.vm.ToolsProvider;
import com.vmware.vcenter.vm.ToolsTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provider implementation class for com.vmware.vcenter.vm.Tools
 */
public class ToolsImpl implements ToolsProvider {
   /**
    * The executor and errorUtil are field-injected and stay null until Spring wires the bean, so
    * no provider method may run before that.
    */
   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private ErrorUtil errorUtil;

   private VapiUtil vapiUtil;
   private VlsiUtil vlsiUtil;

   public ToolsImpl(VlsiUtil vlsiUtil, VapiUtil vapiUtil) {
      this.vlsiUtil = vlsiUtil;
      this.vapiUtil = vapiUtil;
   }

   /**
    * Returns VMtools-specific information about the virtual machine.
    *
    * @param vm Virtual machine identifier.
    * @param output Callback to receive the method result.
    */
   @Override
   public void get(String vm, AsyncContext<ToolsTypes.Info> output)  {

      // When no client is available, this method returns without submitting an activity and
      // without writing to output itself.
      Client vlsiClient = vlsiUtil.createVlsiClient(output);
      if (vlsiClient == null) {
         return;
      }
      // The activity takes its handle from this execution context.
      ExecutionContext executionContext = output.getInvocationContext().getExecutionContext();
      final ToolsGetActivity activity =
            new ToolsGetActivity(vlsiUtil, vlsiClient, executionContext, vm);
      // submit does not wait for the result, so get returns before the VIM calls finish.
      final ListenableFuture<ToolsTypes.Info> future = executor.submit(activity);
      // output is completed only through this callback, with the activity result or its failure.
      Futures.addCallback(future, new ActivityFutureCallback<ToolsTypes.Info>(output,errorUtil));
   }

   /**
    * Updates specified VMTools.
    *
    * @param vm Virtual machine identifier.
    * @param spec
    * @param output Callback to receive error responses.
    */
   public void update(String vm,
                       ToolsTypes.UpdateSpec spec,
                       AsyncContext<Void> output) {
      // The same flow as get: stop if there is no client, otherwise submit the activity and
      // complete output from the callback.
      Client vlsiClient = vlsiUtil.createVlsiClient(output);
      if (vlsiClient == null) {
         return;
      }
      ExecutionContext executionContext = output.getInvocationContext().getExecutionContext();
      final ToolsUpdateActivity activity =
            new ToolsUpdateActivity(vlsiUtil, vlsiClient, executionContext, vm, spec);
      final ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<Void>(output,errorUtil));
   }

   /**
    * Upgrades VMware Tools in a virtual machine.
    *
    * @param vm Virtual machine identifier.
    * @param commandLineOptions Command line options passed to the installer to modify the install operation.
    *
    * @param output Callback to receive error responses.
    */
   public void upgrade(String vm,
                        String commandLineOptions,
                        AsyncContext<Void> output) {
      // The same flow as get and update; commandLineOptions is passed to the activity unchanged.
      Client vlsiClient = vlsiUtil.createVlsiClient(output);
      if (vlsiClient == null) {
         return;
      }
      ExecutionContext executionContext = output.getInvocationContext().getExecutionContext();
      final ToolsUpgradeActivity activity =
            new ToolsUpgradeActivity(vlsiUtil, vlsiClient, executionContext, vm, commandLineOptions);
      final ListenableFuture<Void> future = executor.submit(activity);
      Futures.addCallback(future, new ActivityFutureCallback<Void>(output,errorUtil));
   }

}
