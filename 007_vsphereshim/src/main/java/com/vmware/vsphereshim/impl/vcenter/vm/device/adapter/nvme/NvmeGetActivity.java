/*
 * Reads a virtual machine's config, finds the NVMe controller matching adapterId, and finishes
 * with the info NvmeHelper builds from it. The config fetch is started in phaseBegin and its
 * result is read by key in phaseOnGetConfig; a missing VM or controller ends the activity with
 * NotFound, and any other fetch failure finishes with its cause.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.nvme;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.adapter.NvmeTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualNVMEController;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity class for retrieving information of an NVMe controller.
 */
@TransientActivity
public class NvmeGetActivity extends SimpleActivity<NvmeTypes.Info> {

   /**
    * Returning PHASES.phaseOnGetConfig() names the phase that reads the future registered under
    * GET_CONFIG.
    */
   private final static NvmeGetActivity PHASES = Phases.of(NvmeGetActivity.class);
   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
   private static final Logger logger = LoggerFactory.getLogger(NvmeGetActivity.class);

   private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
   private static final String GET_CONFIG = "getConfig";

   private VlsiUtil vlsiUtil;
   private Client vlsiClient;
   private String vmId;
   private String adapterId;

   @Autowired
   private NvmeHelper nvmeHelper;

   public NvmeGetActivity() {
      // Do not remove. Generally used for the phase declarations.
   }

   public NvmeGetActivity(VlsiUtil vlsiUtil, Client vlsiClient, ExecutionContext ec, String vmId, String adapterId) {
      super(VapiUtil.getHandle(ec), vmId);
      this.vlsiUtil = vlsiUtil;
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.adapterId = adapterId;
   }

   public Phase phaseBegin() {
      // A local stub is enough here, since no later phase calls the VM again.
      VirtualMachine virtualMachine = VlsiUtil.createStub(vlsiClient, vlsiUtil.idToMoid(vmId), VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);

      Future<ConfigInfo> f = new BlockingFuture<>();
      virtualMachine.getConfig(f);
      registerFuture(GET_CONFIG, f);

      return PHASES.phaseOnGetConfig();
   }

   public Phase phaseOnGetConfig() {
      ConfigInfo configInfo;
      try {
         // The fetch started in phaseBegin is read by the same key; a failure arrives as
         // ExecutionException.
         configInfo = (ConfigInfo)getFutureResult(GET_CONFIG);
      } catch (ExecutionException e) {
         Throwable t = e.getCause();
         // A ManagedObjectNotFound from the config fetch means the VM is gone and becomes NotFound
         if (t instanceof ManagedObjectNotFound) {
            return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound)t, NotFound.class, "com.vmware.api.vcenter.vm.not_found", vmId));
         }
         // Causes other than a missing VM finish the activity unchanged.
         return finish(t);
      }
      VirtualDevice[] devices = configInfo.getHardware().getDevice();

      // Matching against adapterId is done by NvmeHelper over the full device list.
      VirtualNVMEController controller = nvmeHelper.findNvmeController(devices, adapterId);
      if (controller == null) {
         // A missing controller reports NotFound with both the adapter and VM ids, as the delete
         // activity does.
         return finish(VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.adapter.nvme.not_found", adapterId, vmId));
      }

      // The returned info is built only from the controller found, not from the rest of the
      // config.
      NvmeTypes.Info result = nvmeHelper.getNvmeInfo(controller);
      return finish(result);
   }

}
