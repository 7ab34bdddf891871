/*
 * Reads the details of one serial port on a virtual machine in two phases. phaseBegin builds a
 * stub for the VM and registers a future for its configuration, and phaseOnGetConfigComplete reads
 * that configuration and has SerialHelper build the returned Info from the device list, the VM ID
 * and the serial ID. No reconfigure is made.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.serial;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.SerialTypes;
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
 * Get Activity for a virtual serial port.
 *
 * This activity will get details for a serial port that is identified by
 * the given serialId and the vmId
 */

@SuppressWarnings("WeakerAccess")
@TransientActivity
public class SerialGetActivity extends SimpleActivity<SerialTypes.Info> {

   private static final Logger logger = LoggerFactory.getLogger(SerialGetActivity.class);
   private static final SerialGetActivity PHASES = Phases.of(SerialGetActivity.class);
   private static final String GET_CONFIG_INFO = "getConfigInfo";

   @Autowired
   private SerialHelper serialHelper;

   private String vmId;
   private Client vlsiClient;

   public SerialGetActivity(Client vlsiClient,
                            String vmId,
                            String serialId) {
      // The serial ID is passed as the entity ID and read back later with getEntityId.
      super(VapiUtil.newHandle(), serialId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
   }

   @Override
   public Phase phaseBegin() {
      // A local variable is enough because only this phase calls the VM.
      ManagedObjectReference vmMoref = IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm = vlsiClient.createStub(
            VirtualMachine.class,
            vmMoref);
      Future<ConfigInfo> future = new BlockingFuture<>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);
      return PHASES.phaseOnGetConfigComplete();
   }

   public Phase phaseOnGetConfigComplete() {
      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.debug("VM ConfigInfo: {}", configInfo);
      String serialId = getEntityId();
      // The helper receives the whole device list and both IDs; how a missing port is handled is
      // left to the helper.
      return finish(serialHelper.getSerialInfo(configInfo.getHardware().getDevice(), vmId, serialId));
   }
}
