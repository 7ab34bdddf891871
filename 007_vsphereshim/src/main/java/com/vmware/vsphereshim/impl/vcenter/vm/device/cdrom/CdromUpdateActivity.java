/*
 * Edits one existing CD-ROM of a VM as a chain of four phases, each reading the future that the
 * previous phase registered. The first phase fetches the VM's configuration. The second builds an
 * edit spec from the current device list and starts a reconfigure, which yields a task reference.
 * The third hands that task to the task monitor. The last phase reads the monitored result and
 * finishes with no value. vmMoref and the entity id are state carried between the phases.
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
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphere.client.VcTaskMonitor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class CdromUpdateActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(CdromUpdateActivity.class);
   private static final CdromUpdateActivity PHASES = Phases.of(CdromUpdateActivity.class);

   /**
    * GET_CONFIG_INFO holds the config read; RECONFIG_VM_TASK holds the future for the task
    * reference; RECONFIG_VM holds the monitor's future for the task itself.
    */
   private static final String GET_CONFIG_INFO = "getConfigInfo";
   private static final String RECONFIG_VM = "reconfigVm";
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   @Autowired
   private CdromHelper cdromHelper;

   private Client vlsiClient;
   private String vmId;
   private CdromTypes.UpdateSpec cdromSpec;
   /**
    * Set in phaseBegin and reused in phaseReconfigureVm, so phaseBegin must run first.
    */
   private ManagedObjectReference vmMoref;

   public CdromUpdateActivity(Client vlsiClient, String vmId, String cdromId,
      CdromTypes.UpdateSpec cdromSpec) {
      // The CD-ROM id is kept as the activity's entity id and read back with getEntityId in
      // phaseReconfigureVm.
      super(VapiUtil.newHandle(), cdromId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.cdromSpec = cdromSpec;
   }

   @Override
   public Phase phaseBegin() {
      vmMoref = IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ConfigInfo> future = new BlockingFuture<ConfigInfo>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);

      return PHASES.phaseReconfigureVm();
   }

   public Phase phaseReconfigureVm() {
      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.debug("VM ConfigInfo: {}", configInfo);

      String cdromId = getEntityId();

      // The edit spec is built against the device list fetched in phaseBegin, so it reflects the
      // configuration as read at that point.
      ConfigSpec configSpec = createConfigSpec(configInfo, cdromId, cdromSpec);
      final VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();

      logger.debug("Reconfiguring VM {}", targetVm.getName());
      // reconfigure completes its future with a task reference, not with the end of the
      // reconfiguration.
      targetVm.reconfigure(configSpec, future);
      registerFuture(RECONFIG_VM_TASK, future);
      return PHASES.phaseOnReconfigureTaskAvailable();
   }

   public Phase phaseOnReconfigureTaskAvailable() {
      ManagedObjectReference taskMoRef = getUncheckedFutureResult(RECONFIG_VM_TASK);
      logger.debug("Task Moref = {}", taskMoRef);

      // The monitor's future follows the task itself; registering it lets the final phase read the
      // task's outcome.
      final java.util.concurrent.Future<ManagedObjectReference> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
      registerFuture(RECONFIG_VM, taskFuture);

      return PHASES.phaseOnReconfigureVmComplete();
   }

   public Phase phaseOnReconfigureVmComplete() {
      // The value is unused; reading the future is the last step before finishing.
      getUncheckedFutureResult(RECONFIG_VM);
      return finish();
   }

   /**
    * Wraps the single edit spec from cdromHelper in a ConfigSpec, giving a deviceChange array of
    * length one; no other field of the spec is set here.
    */
   private ConfigSpec createConfigSpec(ConfigInfo configInfo, String cdromId, CdromTypes.UpdateSpec cdromSpec) {
      ConfigSpec configSpec = new ConfigSpec();

      List<VirtualDeviceSpec> hardwareSpecList = new ArrayList<VirtualDeviceSpec>();

      VirtualDeviceSpec deviceSpec =
         cdromHelper.createCdRomDeviceEditSpec(configInfo.getHardware().getDevice(), cdromId,
                                               cdromSpec);
      hardwareSpecList.add(deviceSpec);

      // ConfigSpec takes an array, so the one-element list is copied into an array sized to match
      // it.
      configSpec.setDeviceChange(hardwareSpecList.toArray(new VirtualDeviceSpec[hardwareSpecList
         .size()]));

      return configSpec;
   }

}
