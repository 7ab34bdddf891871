/*
 * Lists the floppy devices of a virtual machine as a two-phase asynchronous activity. phaseBegin
 * builds a VM stub from the ID, starts the ConfigInfo fetch into a future registered under
 * GET_CONFIG_INFO and names phaseOnGetConfigComplete as the next phase. That phase reads the
 * config back by the same key and passes its hardware device array to
 * FloppyHelper.listFloppySummary. The result holds one summary per VirtualFloppy in the array, in
 * array order, and each summary carries only the device key as a string. A VM without floppies
 * yields an empty list.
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

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Floppy list activity
 */
@TransientActivity
public class FloppyListActivity extends SimpleActivity<List<FloppyTypes.Summary>> {
   private static final Logger logger = LoggerFactory.getLogger(FloppyListActivity.class);

   private static final FloppyListActivity PHASES = Phases.of(FloppyListActivity.class);
   private static final String GET_CONFIG_INFO = "getConfigInfo";

   @Autowired
   private FloppyHelper floppyHelper;

   private Client vlsiClient;
   private String vmId;

   /**
    * Constructor
    * @param vlsiClient VIM client
    * @param vmId ID of the VM
    */
   public FloppyListActivity(Client vlsiClient, String vmId) {
      // No single device is targeted, so a fresh entity ID is generated instead of a floppy ID.
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());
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

      // The helper skips non-floppy devices through its instanceof check.
      return finish(
            floppyHelper.listFloppySummary(
                  configInfo.getHardware().getDevice()));
   }
}
