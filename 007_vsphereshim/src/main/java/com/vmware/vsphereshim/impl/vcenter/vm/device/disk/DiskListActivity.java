/*
 * Lists the disks of one virtual machine in two phases. phaseBegin creates a VirtualMachine stub
 * from the VM ID and requests its ConfigInfo, registering the future under GET_CONFIG_INFO.
 * phaseOnGetConfigComplete reads that result, hands the VM's hardware device array to
 * DiskHelper.listDisk, and finishes with the returned summaries.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.disk;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.DiskTypes;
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
 * The DiskListActivity to list disks on a VM.
 *
 */
@TransientActivity
public class DiskListActivity extends SimpleActivity<List<DiskTypes.Summary>> {
   private static final Logger logger = LoggerFactory.getLogger(DiskListActivity.class);

   private static final DiskListActivity PHASES = Phases.of(DiskListActivity.class);

   /**
    * Shared by the phase that registers the ConfigInfo future and the phase that reads it.
    */
   private static final String GET_CONFIG_INFO = "getConfigInfo";

   @Autowired private DiskHelper diskHelper;

   private Client vlsiClient;
   private String vmId;

   /**
    * @param vlsiClient the {@link Client} to get VM object stub
    * @param vmId VM moID
    */
   public DiskListActivity(Client vlsiClient, String vmId) {
      // A fresh entity ID is generated because listing targets no single disk.
      super(
         VapiUtil.newHandle(), VapiUtil.newEntityId());
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   /**
    * Trigger the VI Call to get configInfo
    */
   public Phase phaseBegin() {
      ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);

      Future<ConfigInfo> future = new BlockingFuture<>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);

      return PHASES.phaseOnGetConfigComplete();
   }

   /**
    * Process the ConfigInfo Object and populates the response
    */
   public Phase phaseOnGetConfigComplete() {

      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);

      logger.debug("VM ConfigInfo: {}", configInfo);

      // All hardware devices are passed; choosing which ones count as disks is left to listDisk.
      List<DiskTypes.Summary> diskList =  diskHelper.listDisk(configInfo.getHardware().getDevice());

      return finish(diskList);
   }
}
