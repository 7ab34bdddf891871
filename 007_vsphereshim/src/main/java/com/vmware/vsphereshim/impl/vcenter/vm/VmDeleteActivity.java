/*
 * Deletes a VM by ID in two phases. Begin makes a VM stub from the entity ID, calls destroy, hands
 * the returned task to the task monitor and registers the future. The next phase waits for that
 * task and finishes with no value. A VimFault from the destroy call is turned into a vAPI error
 * and thrown.
 */
package com.vmware.vsphereshim.impl.vcenter.vm;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.VimExceptionHandler;

import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * {@link com.vmware.activity.Activity Activity} to migrate vapi VM.delete() call to VLSI
 */
@TransientActivity
public class VmDeleteActivity extends SimpleActivity<Void> {

   private static final VmDeleteActivity PHASES =
         Phases.of(VmDeleteActivity.class);

   private static final String DESTROY_VM = "destroyVm";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   private Client vlsiClient;

   public VmDeleteActivity(Client vlsiClient, String vmId) {
      super(VapiUtil.newHandle(), vmId);
      this.vlsiClient = vlsiClient;
   }

   public Phase phaseBegin() {

      String vmId = getEntityId();
      ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);

      try {
         // destroy returns a task reference at once; deletion only completes when the monitored
         // task does.
         final ManagedObjectReference taskMoRef = targetVm.destroy();
         Future<Void> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
         registerFuture(DESTROY_VM, taskFuture);

         return PHASES.phaseOnDestroyVmComplete();

      } catch (VimFault fault) {
         throw VimExceptionHandler.convertVimToVapiError(fault);
      }
   }

   Phase phaseOnDestroyVmComplete() {
      // The result is discarded; the call waits for the destroy task before the activity finishes.
      getUncheckedFutureResult(DESTROY_VM);
      return finish();
   }
}
