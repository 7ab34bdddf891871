/*
 * Reads one CD-ROM's details from a virtual machine in two phases. phaseBegin requests the VM
 * configuration under GET_CONFIG_INFO. phaseOnGetConfigComplete reads it back and finishes with
 * the info the helper builds from the device list for the requested ID.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.cdrom;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.CdromTypes;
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

@TransientActivity
public class CdromGetActivity extends SimpleActivity<CdromTypes.Info> {
   private static final Logger logger = LoggerFactory.getLogger(CdromGetActivity.class);
   private static final CdromGetActivity PHASES = Phases.of(CdromGetActivity.class);

   private static final String GET_CONFIG_INFO = "getConfigInfo";

   @Autowired
   private CdromHelper cdromHelper;

   private Client vlsiClient;
   private String vmId;

   public CdromGetActivity(Client vlsiClient, String vmId, String cdromId) {
      // The CD-ROM ID is kept as the entity ID and read with getEntityId in the second phase.
      super(VapiUtil.newHandle(), cdromId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   public Phase phaseBegin() {
      ManagedObjectReference vmMoref = IdUtils.createVmMoRef(this.vmId, null);

      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ConfigInfo> future = new BlockingFuture<>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);

      return PHASES.phaseOnGetConfigComplete();
   }

   public Phase phaseOnGetConfigComplete() {
      ConfigInfo configInfo = (ConfigInfo) getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.debug("VM ConfigInfo: {}", configInfo);

      String cdromId = getEntityId();
      // There is no check here, so whatever getCdromInfo returns for the ID, including for one not
      // on the VM, becomes the activity's result unchanged.
      return finish(cdromHelper.getCdromInfo(configInfo.getHardware().getDevice(), cdromId));
   }

}
