/*
 * Reads one virtual machine's configuration and returns the info of the parallel port whose id is
 * the activity's entity id. phaseBegin registers the getConfig future. The following phase reads
 * it by the same name and passes the VM's devices, the VM id and the port id to the helper, whose
 * result becomes the activity's result.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.parallel;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.ParallelTypes;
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
public class ParallelGetActivity extends SimpleActivity<ParallelTypes.Info> {
   private static final Logger logger =
         LoggerFactory.getLogger(ParallelGetActivity.class);

   private static final ParallelGetActivity PHASES =
         Phases.of(ParallelGetActivity.class);

   // Future names
   private static final String GET_CONFIG_INFO = "getConfigInfo";

   @Autowired private ParallelHelper parallelHelper;

   private Client vlsiClient;
   private String vmId;

   public ParallelGetActivity(Client vlsiClient,
                            String vmId,
                            String parallelId) {
      // The port id is kept as the entity id and read back in phaseOnGetConfigComplete.
      super(VapiUtil.newHandle(), parallelId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   @Override
   public Phase phaseBegin() {
      // Kept local, since no later phase builds another stub.
      ManagedObjectReference vmMoref =
            IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm =
            vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ConfigInfo> future =
            new BlockingFuture<ConfigInfo>();
      targetVm.getConfig(future);

      registerFuture(GET_CONFIG_INFO, future);
      return PHASES.phaseOnGetConfigComplete();
   }

   public Phase phaseOnGetConfigComplete() {
      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.debug("VM ConfigInfo: {}", configInfo);

      String parallelId = (String) getEntityId();
         // The lookup by id over the full device list is done by the helper; this activity makes
         // no not-found check of its own.
         return finish(parallelHelper.getParallelInfo(
               configInfo.getHardware().getDevice(), vmId, parallelId));
   }
}
