/*
 * Removes one NVMe controller from a virtual machine and finishes with no value. phaseBegin
 * fetches the VM config, phaseReconfigureVm finds the controller by adapterId and submits a
 * reconfigure with a removal spec built by NvmeHelper, and phaseOnReconfigureVm runs twice: first
 * to start monitoring the returned task, then to wait for its outcome. Each phase hands its result
 * to the next through a future registered under a string key, and vSphere faults are mapped to
 * vAPI errors along the way.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.nvme;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualNVMEController;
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

/**
 * Activity class for deleting an NVMe controller.
 */
@TransientActivity
public class NvmeDeleteActivity extends SimpleActivity<Void> {

   /**
    * Returning a call on PHASES names the phase to run next, which reads the futures registered
    * under the keys below.
    */
   private final static NvmeDeleteActivity PHASES = Phases.of(NvmeDeleteActivity.class);
   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
   private static final Logger logger = LoggerFactory.getLogger(NvmeDeleteActivity.class);

   private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
   private static final String GET_CONFIG = "getConfig";
   private static final String RECONFIGURE_VM = "reconfigureVm";
   private static final String MONITOR_RECONFIGURE_VM = "monitorReconfigureVm";

   private VlsiUtil vlsiUtil;
   private Client vlsiClient;
   private String vmId;
   /**
    * Matched against the VM's devices by NvmeHelper.findNvmeController.
    */
   private String adapterId;
   private VirtualMachine virtualMachine;

   @Autowired
   private NvmeHelper nvmeHelper;

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   public NvmeDeleteActivity() {
      // Do not remove. Generally used for the phase declarations.
   }

   public NvmeDeleteActivity(VlsiUtil vlsiUtil, Client vlsiClient, ExecutionContext ec, String vmId, String adapterId) {
      super(VapiUtil.getHandle(ec), vmId);
      this.vlsiUtil = vlsiUtil;
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.adapterId = adapterId;
   }

   public Phase phaseBegin() {
      // Kept in a field because the reconfigure in the next phase goes through the same stub.
      virtualMachine = VlsiUtil.createStub(vlsiClient, vlsiUtil.idToMoid(vmId), VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);

      Future<ConfigInfo> f = new BlockingFuture<>();
      virtualMachine.getConfig(f);
      registerFuture(GET_CONFIG, f);

      return PHASES.phaseReconfigureVm();
   }

   public Phase phaseReconfigureVm() {
      try {
         // A failure of the config fetch surfaces here as ExecutionException and is handled in the
         // catch below.
         ConfigInfo configInfo = (ConfigInfo)getFutureResult(GET_CONFIG);
         VirtualDevice[] devices = configInfo.getHardware().getDevice();

         VirtualNVMEController controller = nvmeHelper.findNvmeController(devices, adapterId);
         if (controller == null) {
            // An adapterId with no matching controller ends the activity with NotFound naming both
            // the adapter and the VM.
            return finish(VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.adapter.nvme.not_found", adapterId, vmId));
         }

         Future<ManagedObjectReference> f = new BlockingFuture<>();
         ConfigSpec vimConfigSpec = new ConfigSpec();
         // The helper fills vimConfigSpec in place; any negative code ends the activity with a
         // generic error.
         int errorCode = nvmeHelper.updateConfigSpecForDeleteNvmeController(controller, vimConfigSpec);
         if (errorCode < 0) {
            return finish(ErrorLib.createError());
         }

         // Yields a task reference through f, which the next phase hands to the monitor.
         virtualMachine.reconfigure(vimConfigSpec, f);
         registerFuture(RECONFIGURE_VM, f);
         return PHASES.phaseOnReconfigureVm(true);
      }
      catch (ExecutionException e) {
         Throwable t = e.getCause();
         if (t instanceof ManagedObjectNotFound) {
            // ManagedObjectNotFound from the config fetch means the VM is gone and becomes
            // NotFound; other causes finish unchanged.
            return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound)t, NotFound.class, "com.vmware.api.vcenter.vm.not_found", vmId));
         }
         return finish(t);
      }
   }

   public Phase phaseOnReconfigureVm(boolean monitorTask) {
      try {
         if (monitorTask) {
            // First pass: start monitoring the reconfigure task and schedule this phase again with
            // false.
            ManagedObjectReference taskMoRef = (ManagedObjectReference)getFutureResult(RECONFIGURE_VM);
            java.util.concurrent.Future<Void> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
            registerFuture(MONITOR_RECONFIGURE_VM, taskFuture);
            return PHASES.phaseOnReconfigureVm(false);
         } else {
            // Second pass: a failed task raises ExecutionException here instead of reaching
            // finish().
            getFutureResult(MONITOR_RECONFIGURE_VM);
            return finish();
         }
      }
      catch (ExecutionException e) {
         // Failures of both the submission and the task are mapped by the same method.
         return finish(getVapiErrorForReconfigureVm(e.getCause()));
      }
   }

   /**
    * InvalidPowerState becomes NotAllowedInCurrentState, TaskInProgress becomes ResourceBusy
    * naming vmId, NotAuthenticated becomes an unauthenticated error, and anything else is returned
    * unchanged.
    */
   private Throwable getVapiErrorForReconfigureVm(Throwable t) {
      if (t instanceof InvalidPowerState) {
         t = ErrorLib.convertVimToVapiError((InvalidPowerState)t, NotAllowedInCurrentState.class, "com.vmware.api.vcenter.vm.device.adapter.nvme.cannot_update_with_powered_on_vm");
      }
      else if (t instanceof TaskInProgress) {
         t = ErrorLib.convertVimToVapiError((TaskInProgress)t, ResourceBusy.class, "com.vmware.api.vcenter.vm.busy", vmId);
      }
      else if (t instanceof NotAuthenticated) {
         t = ErrorLib.createUnauthenticated();
      }
      return t;
   }

}
