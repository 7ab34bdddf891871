/*
 * Lists the CD-ROM summaries of one VM in two phases. The first phase starts an asynchronous read
 * of the VM's configuration and registers that future under a key. The second phase takes the
 * result back by the same key and finishes with the list that cdromHelper builds from the hardware
 * device array.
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

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class CdromListActivity extends SimpleActivity<List<CdromTypes.Summary>> {

   private static final Logger logger = LoggerFactory.getLogger(CdromListActivity.class);
   /**
    * Obtained from Phases.of and used only to name the next phase, as in the return of phaseBegin.
    */
   private static final CdromListActivity PHASES = Phases.of(CdromListActivity.class);
   /**
    * Key shared by registerFuture and getUncheckedFutureResult, so both phases must use this same
    * string.
    */
   private static final String GET_CONFIG_INFO = "getConfigInfo";

   @Autowired
   private CdromHelper cdromHelper;

   private Client vlsiClient;
   private String vmId;

   public CdromListActivity(Client vlsiClient, String vmId) {
      // A list concerns no single device, so a fresh entity id is generated instead of a CD-ROM
      // id.
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   @Override
   public Phase phaseBegin() {
      ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vmId, null);
      final VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ConfigInfo> future = new BlockingFuture<ConfigInfo>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);
      // phaseOnGetConfigComplete runs next and reads the future registered just above.
      return PHASES.phaseOnGetConfigComplete();
   }

   public Phase phaseOnGetConfigComplete() {
      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.debug("VM ConfigInfo: {}", configInfo);

      return finish(cdromHelper.listCdrom(configInfo.getHardware().getDevice()));
   }
}
