/*
 * Lists the SCSI controllers of one VM as a short-lived activity that runs in two phases.
 * phaseBegin starts a getConfig call on a stub bound to the VM ID, registers the pending result
 * under the GET_CONFIG key, and names phaseOnGetConfig as the next phase. That phase reads the
 * result back under the same key, so both phases must use the same name. The config's device array
 * goes to ScsiHelper, whose summaries finish the activity. A missing VM becomes a vAPI NotFound
 * error that carries the VM ID, and any other failure cause finishes the activity unchanged.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.scsi;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.adapter.ScsiTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ScsiListActivity extends SimpleActivity<List<ScsiTypes.Summary>> {

   private static final ScsiListActivity PHASES = Phases.of(ScsiListActivity.class);
   private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
   private static final String GET_CONFIG = "getConfig";
   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
   private static final Logger logger = LoggerFactory.getLogger(ScsiListActivity.class);

   private Client vlsiClient;
   private String vmId;

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   @Autowired
   private ScsiHelper scsiHelper;

   public ScsiListActivity(Client vlsiClient, String vmId) {
      // Each activity gets a new handle and a new entity ID.
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   @Override
   public Phase phaseBegin() {
      VirtualMachine virtualMachine = VlsiUtil.createStub(vlsiClient, vmId, VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);
      Future<ConfigInfo> future = new BlockingFuture<>();
      virtualMachine.getConfig(future);
      registerFuture(GET_CONFIG , future);
      return PHASES.phaseOnGetConfig();
   }

   public Phase phaseOnGetConfig() {
      try {
         ConfigInfo configInfo = getFutureResult(GET_CONFIG);
         return finish(
            scsiHelper.listScsiControllers(configInfo.getHardware().getDevice()));
      }  catch (ExecutionException e) {
         Throwable t = e.getCause();
         // Only ManagedObjectNotFound is translated; the error key together with vmId forms the
         // NotFound message.
         if (t instanceof ManagedObjectNotFound) {
            return finish(ErrorLib.convertVimToVapiError(
                              (ManagedObjectNotFound) t,
                              NotFound.class,
                              "com.vmware.api.vcenter.vm.not_found",
                              vmId));
         }
         return finish(t);
      }
   }

}
