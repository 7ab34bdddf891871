package com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.EthernetTypes;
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
 * This is a {@link TransientActivity} that returns the list of Ethernet NICs
 * attached to a VM.
 * <p>
 * It first retrieves the VM's ConfigInfo, and then filters the list of devices
 * being returned.
 */
@TransientActivity
public class EthernetListActivity extends SimpleActivity<List<EthernetTypes.Summary>> {

   private static final Logger logger =
      LoggerFactory.getLogger(EthernetListActivity.class);

   /**
    * Calls on PHASES choose the next phase. The chosen phase reads the future registered before
    * it, so it relies on running after that future completes.
    */
   private static final EthernetListActivity PHASES = Phases.of(EthernetListActivity.class);

   // Future registration key for VM Get Config Info call
   private static final String GET_CONFIG_INFO = "getConfigInfo";

   @Autowired
   private EthernetHelper ethernetHelper;

   private Client vlsiClient;

   private String vmId;

   public EthernetListActivity(Client vlsiClient,
                               String vmId) {

      // A fresh entity id is used here, unlike the update activity, which stores the NIC id as its
      // entity id.
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());

      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   @Override
   public Phase phaseBegin() {

      ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm = (VirtualMachine) vlsiClient.createStub(VirtualMachine.class, vmMoref);

      Future<ConfigInfo> future = new BlockingFuture<>();

      // Get the VM Config Info
      targetVm.getConfig(future);

      // This key must match the one read in phaseOnGetConfigComplete, or the result is never
      // found.
      registerFuture(GET_CONFIG_INFO, future);

      return PHASES.phaseOnGetConfigComplete();
   }

   public Phase phaseOnGetConfigComplete() {

      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);

      logger.debug("VM ConfigInfo: {}", configInfo);

      // Return the filtered list of NICs
      return finish(ethernetHelper.listEthernetCard(configInfo.getHardware().getDevice()));
   }
}
