package com.vmware.vsphereshim.impl.vcenter.vm.device.disk;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.DiskTypes;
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
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Updates one disk of a VM in four phases: read the config, send the reconfigure, wait for the
 * task, then finish. Each phase registers a future under a key, and the next phase reads it back.
 */
@TransientActivity
public class DiskUpdateActivity extends SimpleActivity<Void> {
   private static final Logger logger = LoggerFactory
         .getLogger(DiskUpdateActivity.class);

   /**
    * Static handle used only to name the next phase in each return statement. Its instance fields
    * are never set.
    */
   private static final DiskUpdateActivity PHASES =
         Phases.of(DiskUpdateActivity.class);

   private static final String GET_CONFIG_INFO = "getConfigInfo";
   private static final String RECONFIG_VM = "reconfigVm";
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   @Autowired
   private DiskHelper diskHelper;

   private Client vlsiClient;
   private String vmId;
   private DiskTypes.UpdateSpec diskSpec;
   /**
    * Set in phaseBegin and reused by the later phases, so phaseBegin must run before any of them.
    */
   private ManagedObjectReference vmMoref;

   public DiskUpdateActivity(Client vlsiClient,
                             String vmId,
                             String diskId,
                             DiskTypes.UpdateSpec diskSpec) {
      // The disk id is stored as the entity id and read back with getEntityId() when the edit spec
      // is built.
      super(VapiUtil.newHandle(), diskId);

      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.diskSpec = diskSpec;
   }

   public Phase phaseBegin() {
      // get VM Moref from MobID
      this.vmMoref = IdUtils.createVmMoRef(vmId, null);

      // get VM stub
      VirtualMachine targetVm =
            (VirtualMachine) vlsiClient.createStub(VirtualMachine.class,
                                                   vmMoref);

      // get ConfigInfo from VIM
      Future<ConfigInfo> future = new BlockingFuture<ConfigInfo>();
      targetVm.getConfig(future);

      // register future that allows getting the result in the next phase
      registerFuture(GET_CONFIG_INFO, future);

      // go to the next phase
      return PHASES.phaseReconfigureVm();
   }

   public Phase phaseReconfigureVm() {
      // The edit is computed against the device list as it was read in phaseBegin, not as it is
      // when the reconfigure runs.
      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.debug("VM ConfigInfo: {}", configInfo);

      String diskId = getEntityId();

      // create ConfigSpec
      ConfigSpec configSpec = createConfigSpec(configInfo, diskId, diskSpec);

      // get managed object
      VirtualMachine targetVm =
            (VirtualMachine) vlsiClient.createStub(VirtualMachine.class,
                                                   vmMoref);

      // call Reconfigure() on the managed object
      logger.debug("Reconfiguring VM with name = {}", targetVm.getName());

      // create future object to listen for an event
      Future<ManagedObjectReference> future = new BlockingFuture<>();

      // dispatch reconfigure task
      targetVm.reconfigure(configSpec, future);

      // register the task with Activity framework so we can access
      // task's result object (ManagedObjecRef) in next phase
      registerFuture(RECONFIG_VM_TASK, future);

      // go to the next phase
      return PHASES.phaseOnReconfigureTaskAvailable();
   }

   public Phase phaseOnReconfigureTaskAvailable() {
      // retrieve result from previous phase
      ManagedObjectReference taskMoRef =
            (ManagedObjectReference) getUncheckedFutureResult(RECONFIG_VM_TASK);
      logger.debug("Task Moref = {}", taskMoRef);

      // wait for task to complete and populate result
      java.util.concurrent.Future<ManagedObjectReference> taskFuture =
            vcTaskMonitor.monitorTask(taskMoRef);

      // register future that allows getting the task result (managed object Ref)
      registerFuture(RECONFIG_VM, taskFuture);

      // go to next phase
      return PHASES.phaseOnReconfigureVmComplete();
   }

   /**
    * The activity returns no value (Void), so the task result is read and then discarded.
    */
   public Phase phaseOnReconfigureVmComplete() {
      // retrieve result from previous phase
      getUncheckedFutureResult(RECONFIG_VM);

      return finish();
   }

   /**
    * Create device spec for disk edit.
    */
   private ConfigSpec createConfigSpec(ConfigInfo configInfo,
                                       String diskId,
                                       DiskTypes.UpdateSpec diskSpec) {
      ConfigSpec configSpec = new ConfigSpec();
      // The id and the spec are each wrapped in a one-element list, so the helper gets one id
      // paired with one spec.
      List<VirtualDeviceSpec> hardwareSpecList =  new ArrayList<>();

      // construct device spec
      List<VirtualDeviceSpec> deviceSpec = diskHelper.createDiskDeviceEditSpec(vmId,
            configInfo.getHardware().getDevice(),
            Arrays.asList(diskId),
            Arrays.asList(diskSpec));
      hardwareSpecList.addAll(deviceSpec);

      // The array is sized to the list exactly. An empty helper result gives an empty deviceChange
      // array.
      configSpec.setDeviceChange(
            hardwareSpecList.toArray(
                  new VirtualDeviceSpec[hardwareSpecList.size()]));

      return configSpec;
   }
}
