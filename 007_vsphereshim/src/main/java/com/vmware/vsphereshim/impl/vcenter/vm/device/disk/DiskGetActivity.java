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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The DiskGetActivity to get Disk information
 */
@TransientActivity
public class DiskGetActivity extends SimpleActivity<DiskTypes.Info> {

   private static final Logger logger = LoggerFactory.getLogger(DiskGetActivity.class);

   private static final DiskGetActivity PHASES = Phases.of(DiskGetActivity.class);

   private static final String GET_CONFIG_INFO = "getConfigInfo";

   @Autowired private DiskHelper diskHelper;

   private Client vlsiClient;
   private String vmId;

   /**
    * Instantiates a new DiskGetActivity with the given vlsiClient, disk id
    * @param vlsiClient the {@link Client} to get VM object stub
    * @param vmId the VM moID
    * @param diskId the disk ID
    */
   public DiskGetActivity(Client vlsiClient, String vmId, String diskId) {
      // The disk ID is stored as the entity ID and read back with getEntityId in
      // phaseOnGetConfigComplete.
      super(
         VapiUtil.newHandle(), diskId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   /**
    * Trigger the VI Call to get Config Info
    */
   public Phase phaseBegin() {

      // A single ConfigInfo fetch supplies every device needed to build the disk info.
      ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);

      Future<ConfigInfo> future = new BlockingFuture<>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);
      return PHASES.phaseOnGetConfigComplete();
   }
   /**
    * Process the ConfigInfo and return the disk information
    */
   public Phase phaseOnGetConfigComplete() {

      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);

      logger.debug("VM ConfigInfo: {}", configInfo);

      String diskId = getEntityId();
      // Lookup by disk ID and any handling of an unknown ID are left to the helper, and its result
      // is returned unchanged.
      DiskTypes.Info diskInfo = diskHelper.getDiskInfo(configInfo.getHardware().getDevice(),
                                               diskId, vmId);
      return finish(diskInfo);
   }

}
