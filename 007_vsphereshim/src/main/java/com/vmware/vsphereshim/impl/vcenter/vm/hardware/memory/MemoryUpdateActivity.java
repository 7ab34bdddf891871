/*
 * Changes a VM's memory size and hot-add flag by reconfiguring it on the server and waiting for
 * the reconfigure task to finish. phaseBegin copies the UpdateSpec into a fresh ConfigSpec and
 * starts an asynchronous reconfigure. phaseOnReconfigureTaskReturn takes the returned task
 * reference and registers a monitor future for it, and phaseOnReconfigureComplete waits on that
 * monitor and finishes with no value. A failure in either later phase goes through
 * getVapiErrorForReconfigure, which maps several server faults to vAPI errors, and the activity
 * finishes with that error.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.hardware.memory;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.MemoryTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.GenericVmConfigFault;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.InvalidVmConfig;
import com.vmware.vim.binding.vim.fault.MemoryHotPlugNotSupported;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * MemoryUpdate's update method performs the following steps:
 * 1. Updates the VM's ConfigSpec with the specified Update Spec.
 * 2. Issues a reconfigure call on the VC and waits for it to complete.
 */
@TransientActivity
public class MemoryUpdateActivity extends SimpleActivity<Void> {
   static private final MemoryUpdateActivity PHASES = Phases.of(MemoryUpdateActivity.class);
   private static final LocalizableMessageFactory messageFactory =
         MessageLib.getMessageFactory();
   private static final Logger logger = LoggerFactory.getLogger(
         MemoryUpdateActivity.class);

   // MoRef type of this class
   private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";

   // Futures' names
   private static final String RECONFIGURE_VM = "reconfigureVm";
   /**
    * Futures are registered and read back by name, so each key must match between the phase that
    * registers it and the phase that reads it.
    */
   private static final String MONITOR_RECONFIGURE_VM = "monitorReconfigureVm";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   private Client vlsiClient;
   private String vmId;
   private MemoryTypes.UpdateSpec spec;

   @Autowired
   private MemoryHelper memoryHelper;

   public MemoryUpdateActivity(Client vlsiClient, String vmId, MemoryTypes.UpdateSpec spec) {
      super(VapiUtil.newHandle(), vmId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.spec = spec;
   }

   @Override
   public Phase phaseBegin() {
      VirtualMachine virtualMachine =
            VlsiUtil.createStub(vlsiClient, vmId, VIRTUAL_MACHINE_MO_TYPE,
                  VirtualMachine.class);

      ConfigSpec configSpec = new ConfigSpec();
      // No recommended defaults are filled here, so a null size or hot-add flag in the spec is
      // copied as null, and a null spec leaves the ConfigSpec empty.
      memoryHelper.updateConfigSpecWithMemory(spec, configSpec);

      Future<ManagedObjectReference> f = new BlockingFuture<ManagedObjectReference>();
      virtualMachine.reconfigure(configSpec, f);
      registerFuture(RECONFIGURE_VM, f);

      return PHASES.phaseOnReconfigureTaskReturn();
   }

   public Phase phaseOnReconfigureTaskReturn() {
      try {
         // The reconfigure call yields a task reference, not the finished change; completion is
         // only known from the monitor registered next.
         ManagedObjectReference taskMoRef =
               (ManagedObjectReference) getFutureResult(RECONFIGURE_VM);

         java.util.concurrent.Future<Void> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
         registerFuture(MONITOR_RECONFIGURE_VM, taskFuture);
      } catch (ExecutionException e) {
         // A failed reconfigure call ends the activity here, skipping the monitoring phase.
         return finish(getVapiErrorForReconfigure(e.getCause()));
      }

      return PHASES.phaseOnReconfigureComplete();
   }

   public Phase phaseOnReconfigureComplete() {
      try {
         // The result value is ignored; only whether the task failed matters.
         getFutureResult(MONITOR_RECONFIGURE_VM);
      } catch (ExecutionException e) {
         Throwable t = e.getCause();
         return finish(getVapiErrorForReconfigure(t));
      }
      return finish();
   }

   /**
    * The first matching branch wins. For example, an InvalidVmConfig whose property is
    * configSpec.memoryMB becomes a vAPI InvalidArgument with the increment-size message. One
    * naming any other property falls through and is returned unchanged, as are InvalidArgument,
    * NotSupported and faults with no branch.
    */
   private Throwable getVapiErrorForReconfigure(Throwable t) {
      // Convert relevant exceptions to VAPI errors
      if (t instanceof ManagedObjectNotFound) {
         // The VM id is passed as the message argument so the NotFound error names the missing VM.
         return ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
               NotFound.class,
               "com.vmware.api.vcenter.vm.not_found",
               vmId);
      }

      else if (t instanceof InvalidArgument) {
         // Passed through unchanged
      }

      else if (t instanceof InvalidVmConfig) {
         if ("configSpec.memoryMB".equals(((InvalidVmConfig) t).getProperty())) {
            return ErrorLib.convertVimToVapiError((InvalidVmConfig) t,
                  com.vmware.vapi.std.errors.InvalidArgument.class,
                  "com.vmware.api.vcenter.vm.hardware.memory.invalid_increment_size");
         }
      }

      else if (t instanceof GenericVmConfigFault) {

         // Every GenericVmConfigFault is reported with the same increment-size message, whatever
         // its details.
         return ErrorLib.convertVimToVapiError((GenericVmConfigFault) t,
               com.vmware.vapi.std.errors.InvalidArgument.class,
               "com.vmware.api.vcenter.vm.hardware.memory.invalid_increment_size");
      }


      else if (t instanceof MemoryHotPlugNotSupported) {

         return ErrorLib.convertVimToVapiError(
               (MemoryHotPlugNotSupported) t,
               NotAllowedInCurrentState.class,
               "com.vmware.api.vcenter.vm.hardware.memory.not_allowed_current_state_size");

      }

      else if (t instanceof NotSupported) {
         // Passed through unchanged
      }

      else if (t instanceof InvalidPowerState) {
            // Unlike the other mapped branches, this builds a new NotAllowedInCurrentState from a
            // generic message instead of converting the fault itself.
            LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.error");
            return new NotAllowedInCurrentState(Arrays.asList(msg), null);
      }

      return t;
   }

   /**
    * Compile a spec to update the memory fields of the VIM ConfigSpec.
    * It is assumed that the fields in the passed in UpdateSpec are fully specified
    * either by the user or completed with the default.
    *
    * @param spec
    * @return
    */
   private ConfigSpec getConfigSpecForUpdateCpu(MemoryTypes.UpdateSpec spec) {
      // Builds a separate ConfigSpec holding only the hot-add flag and size. Unlike phaseBegin, it
      // reads the spec without a null check, so spec must not be null.
      ConfigSpec configSpec = new ConfigSpec();

      configSpec.setMemoryHotAddEnabled(spec.getHotAddEnabled());
      configSpec.setMemoryMB(spec.getSizeMiB());

      return configSpec;
   }

}
