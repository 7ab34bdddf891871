/*
 * Reads one floppy device of a virtual machine as an asynchronous activity in two phases.
 * phaseBegin builds a stub for the VM from its ID, starts fetching its ConfigInfo into a future
 * registered under GET_CONFIG_INFO, and names phaseOnGetConfigComplete as the next phase. That
 * phase takes the config back by the same key and hands its hardware device array to
 * FloppyHelper.getFloppyInfo. The helper finds the floppy by key and throws NotFound if none
 * matches; otherwise it builds the label, backing and connection state.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.floppy;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.FloppyTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Floppy get activity
 */
@TransientActivity
public class FloppyGetActivity extends SimpleActivity<FloppyTypes.Info> {
   private static final Logger logger = LoggerFactory.getLogger(FloppyGetActivity.class);

   private static final FloppyGetActivity PHASES = Phases.of(FloppyGetActivity.class);

   /**
    * Key that ties the future registered in phaseBegin to the lookup in phaseOnGetConfigComplete,
    * so both must use this same string.
    */
   private static final String GET_CONFIG_INFO = "getConfigInfo";

   @Autowired
   private FloppyHelper floppyHelper;

   private Client vlsiClient;
   private String vmId;

   /**
    * Constructor
    * @param vlsiClient VIM client
    * @param vmId ID of the VM
    * @param floppyId ID of the floppy disk
    */
   public FloppyGetActivity(Client vlsiClient, String vmId, String floppyId) {
      // The floppy ID is stored as the activity's entity ID and read back in the second phase
      // through getEntityId.
      super(VapiUtil.newHandle(), floppyId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   public Phase phaseBegin() {
      final ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vmId, null);

      final VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);

      Future<ConfigInfo> future = new BlockingFuture<>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);

      return PHASES.phaseOnGetConfigComplete();
   }

   public Phase phaseOnGetConfigComplete() {
      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.debug("VM ConfigInfo: {}", configInfo);

      final String floppyId = getEntityId();

      return finish(
            floppyHelper.getFloppyInfo(
                  configInfo.getHardware().getDevice(),
                  vmId,
                  floppyId));
   }
}
