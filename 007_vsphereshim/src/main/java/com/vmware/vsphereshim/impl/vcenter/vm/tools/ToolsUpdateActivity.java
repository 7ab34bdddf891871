/*
 * Changes a VM's Tools upgrade policy by running a VIM reconfigure task in three phases.
 * phaseBegin checks the policy in the spec, builds a ConfigSpec and starts the reconfigure,
 * registering its future under RECONFIGURE_VM. phaseOnReconfigureTaskAvailable reads the task
 * moref from that future and hands it to the task monitor, registering the result under
 * MONITOR_RECONFIGURE_VM. phaseOnReconfigureComplete reads that future and finishes with no value.
 * Because each phase reads a key the previous phase registered, they must run in this order.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.tools;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.ArgumentLocations;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.ToolsTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.ToolsConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.Arrays;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ToolsUpdateActivity extends SimpleActivity<Void> {
   /**
    * The next phase is chosen by returning a call on this object, for example
    * PHASES.phaseOnReconfigureComplete().
    */
   private static final ToolsUpdateActivity PHASES = Phases
         .of(ToolsUpdateActivity.class);

   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();



   private static final Logger logger = LoggerFactory
         .getLogger(ToolsUpdateActivity.class);

   // Future Keys
   private static final String RECONFIGURE_VM = "reconfigureVm";
   /**
    * Holds the monitor future created in the second phase and read in the third.
    */
   private static final String MONITOR_RECONFIGURE_VM = "monitorReconfigureVm";

   // Stubs and Clients
   private VlsiUtil vlsiUtil;
   private Client vlsiClient;

   // Parameters
   private String vmId;
   /**
    * Neither constructor sets this field, so it must be filled in by injection before
    * phaseOnReconfigureTaskAvailable runs.
    */
   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   /**
    * Read only in phaseBegin, where a null upgrade policy means the policy is left unchanged.
    */
   private ToolsTypes.UpdateSpec spec;

   /**
    * Current constructor will be invoked during activity restore
    */
   public ToolsUpdateActivity() {
      // No-op
   }

   public ToolsUpdateActivity(VlsiUtil vlsiUtil, Client vlsiClient, ExecutionContext executionContext,
         String vmId, ToolsTypes.UpdateSpec spec) {
      // this will initialize the handle and the entityId
      super(VapiUtil.getHandle(executionContext), VapiUtil.newEntityId());
      this.vlsiUtil = vlsiUtil;
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.spec = spec;
   }

   public Phase phaseBegin() {
      // Convert the managed object id to an moref.
      ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vlsiUtil.idToMoid(vmId), null /* serverGuid */);
      VirtualMachine virtualMachine = vlsiClient.createStub(VirtualMachine.class, vmMoref);

      // Create a vim spec object reconfigure the vmtools config of the virtual machine.
      ConfigSpec configSpec = new ConfigSpec();

      // The tools config is attached even when no policy is given. In that case the reconfigure is
      // still sent, with an empty tools config.
      ToolsConfigInfo toolsInfo = new ToolsConfigInfo();

      ToolsTypes.UpgradePolicy policy = spec.getUpgradePolicy();
      if (policy != null) {
         // An unknown enum value has no VIM name in the inverse map. It is rejected as
         // InvalidArgument, and the activity finishes before any VIM call is made.
         if (policy.isUnknown()) {
            logger.error("invalid policy {}", policy);
            LocalizableMessage msg = messageFactory.getLocalizableMessage(
                  "com.vmware.api.vcenter.vm.tools.invalid_upgrade_policy",
                  new String[] { policy.name() });
            // Points the error at spec.upgrade_policy, with no secondary locations.
            ArgumentLocations data = new ArgumentLocations("spec.upgrade_policy",
                  Collections.emptyList());
            InvalidArgument error = new InvalidArgument(
                  Arrays.asList(msg), data);
            return finish(error);
         }
         logger.debug("setting policy {}", policy);
         // Inverse map lookup; for example, MANUAL becomes "manual" and UPGRADE_AT_POWER_CYCLE
         // becomes "upgradeAtPowerCycle".
         final String vimPolicy = ToolsHelper.vapiUpgradePolicy2vimUpgradePolicy.get(policy);
         toolsInfo.setToolsUpgradePolicy(vimPolicy);
         logger.debug("Invoking Vim reconfigure with new policy {}", spec.getUpgradePolicy());
      } else {
         logger.debug("no policy; no-op");
      }

      configSpec.setTools(toolsInfo);

      Future<ManagedObjectReference> f = new BlockingFuture<>();

      // The future receives the moref of the reconfigure task, not its outcome. Completion is
      // tracked in the next phase.
      virtualMachine.reconfigure(configSpec, f);
      registerFuture(RECONFIGURE_VM, f);
      return PHASES.phaseOnReconfigureTaskAvailable();
   }

   public Phase phaseOnReconfigureTaskAvailable() {
      ManagedObjectReference taskMoRef = (ManagedObjectReference) getUncheckedFutureResult(RECONFIGURE_VM);

      // The task monitor returns a second future that tracks the task itself.
      java.util.concurrent.Future<Void> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
      registerFuture(MONITOR_RECONFIGURE_VM, taskFuture);
      return PHASES.phaseOnReconfigureComplete();
   }

   public Phase phaseOnReconfigureComplete() {
      // Examine the result of the monitored task.
      getUncheckedFutureResult(MONITOR_RECONFIGURE_VM);

      // Finishes with no value, matching the Void result type.
      return finish();
   }

}
