/*
 * Updates a SCSI adapter of a virtual machine as a chain of phases. phaseBegin reads the VM
 * configuration. phaseReconfigureVm finds the controller and submits a reconfigure request.
 * phaseOnReconfigureVm then runs twice: first to start monitoring the returned task, then to wait
 * for it. Each phase registers a future under a string key and names the next phase, which reads
 * the result back by the same key. The virtualMachine stub created in phaseBegin is reused later,
 * so phaseBegin must run first.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.scsi;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.adapter.ScsiTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualSCSIController;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ScsiUpdateActivity extends SimpleActivity<Void> {
   /**
    * Each phase names the phase to run next by returning a call on this object.
    */
   private static final ScsiUpdateActivity PHASES = Phases.of(ScsiUpdateActivity.class);
   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
   private static final Logger logger = LoggerFactory.getLogger(ScsiUpdateActivity.class);

   private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";

   /**
    * A phase that reads a result must use the same key as the phase that registered the future.
    */
   private static final String GET_CONFIG = "getConfig";
   private static final String RECONFIGURE_VM = "reconfigureVm";
   private static final String MONITOR_RECONFIGURE_VM = "monitorReconfigureVm";

   private Client vlsiClient;

   private String vmId;
   private String adapterId;
   private ScsiTypes.UpdateSpec spec;
   private VirtualMachine virtualMachine;

   @Autowired
   private ScsiHelper scsiHelper;

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   public ScsiUpdateActivity(Client vlsiClient, String vmId, String adapterId, ScsiTypes.UpdateSpec spec) {
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.spec = spec;
      this.adapterId = adapterId;
   }

   public Phase phaseBegin() {
      // Sharing is the only field this activity acts on. With no sharing value it finishes
      // successfully without creating a stub or contacting the server.
      if (spec.getSharing() == null) {
         // Update spec is empty
         return finish();
      }

      // Kept in a field because phaseReconfigureVm submits the reconfigure request through this
      // same stub.
      virtualMachine = VlsiUtil.createStub(vlsiClient, vmId, VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);
      Future<ConfigInfo> future = new BlockingFuture<>();
      virtualMachine.getConfig(future);
      registerFuture(GET_CONFIG, future);
      return PHASES.phaseReconfigureVm();
   }

   public Phase phaseReconfigureVm() {
      try {
         // Throws ExecutionException if getConfig failed. The catch below maps a missing VM to
         // NotFound for vmId and passes any other cause on unchanged.
         ConfigInfo configInfo = (ConfigInfo) getFutureResult(GET_CONFIG);

         VirtualDevice[] devices = configInfo.getHardware().getDevice();
         VirtualSCSIController controller = scsiHelper.findScsiController(devices, adapterId);
         // Null means no SCSI controller matching adapterId is in the device list. The error then
         // carries adapterId and vmId as message arguments.
         if (controller == null) {
            return finish(
                  VapiErrorBuilder.build(
                        NotFound.class, "com.vmware.api.vcenter.vm.device.adapter.scsi.not_found",
                        new Object[]{adapterId, vmId}));
         }

         Future<ManagedObjectReference> future = new BlockingFuture<>();
         ConfigSpec vimConfigSpec = new ConfigSpec();
         // The helper fills vimConfigSpec with the device change. A negative return means it could
         // not, and the activity ends with a generic error without reconfiguring.
         int errorCode = scsiHelper.updateConfigSpecForUpdateScsiController(controller, spec, vimConfigSpec);
         if (errorCode < 0) {
            return finish(ErrorLib.createError());
         }

         virtualMachine.reconfigure(vimConfigSpec, future);
         registerFuture(RECONFIGURE_VM, future);

         return PHASES.phaseOnReconfigureVm(true);
      } catch (ExecutionException ee) {
         Throwable cause = ee.getCause();
         if (cause instanceof ManagedObjectNotFound) {
            return finish(ErrorLib.convertVimToVapiError(
                  (ManagedObjectNotFound)cause, NotFound.class, "com.vmware.api.vcenter.vm.not_found", vmId));
         }
         return finish(cause);
      }
   }

   public Phase phaseOnReconfigureVm(boolean monitorTask) {
      try {
         // On the first pass (true), the reconfigure future yields a task reference, and its
         // monitoring future is registered before re-entering with false. The second pass waits
         // for the task and finishes with no result.
         if (monitorTask) {
            ManagedObjectReference taskMoRef = (ManagedObjectReference)getFutureResult(RECONFIGURE_VM);
            final java.util.concurrent.Future<Void> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
            registerFuture(MONITOR_RECONFIGURE_VM, taskFuture);

            return PHASES.phaseOnReconfigureVm(false);
         }

         getFutureResult(MONITOR_RECONFIGURE_VM);
         return finish();

      } catch (ExecutionException ee) {
         // Failures from either pass, whether from the reconfigure call or from the task, go
         // through the same mapping.
         return finish(getVapiErrorForReconfigureVm(ee.getCause()));
      }
   }

   /**
    * InvalidPowerState becomes NotAllowedInCurrentState, under the key for updating while powered
    * on. TaskInProgress becomes ResourceBusy with vmId as argument. Any other cause is returned as
    * is.
    */
   private Throwable getVapiErrorForReconfigureVm(Throwable cause) {
      if (cause instanceof InvalidPowerState) {
         return ErrorLib.convertVimToVapiError(
               (InvalidPowerState) cause,
               NotAllowedInCurrentState.class,
               "com.vmware.api.vcenter.vm.device.adapter.scsi.cannot_update_with_powered_on_vm");
      } else if (cause instanceof TaskInProgress) {
         return ErrorLib.convertVimToVapiError(
               (TaskInProgress) cause,
               ResourceBusy.class,
               "com.vmware.api.vcenter.vm.power.busy",
               vmId);
      }

      return cause;
   }
}
