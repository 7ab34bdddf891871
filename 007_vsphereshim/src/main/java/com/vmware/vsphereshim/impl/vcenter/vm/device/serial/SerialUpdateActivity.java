/*
 * Updates one existing serial port of a VM through a chain of phases: read the VM's current
 * configuration, build a device-change spec that edits the port, submit a reconfigure call, then
 * wait for the resulting vCenter task. Each phase registers a future under a string key and names
 * the next phase, which reads that future back under the same key. The phases therefore run in the
 * order phaseBegin, phaseReconfigureVm, phaseOnReconfigureTaskAvailable,
 * phaseOnReconfigureVmComplete. The VM reference built in the first phase is kept in a field for
 * the reconfigure phase.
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

/**
 *
 * The activity that on vCenter runs to Update a VMs existing Serial Port
 *
 */
@TransientActivity
public class SerialUpdateActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(SerialUpdateActivity.class);
   /**
    * Phase proxy; returning one of its phase methods selects the next phase to run.
    */
   private static final SerialUpdateActivity PHASES = Phases.of(SerialUpdateActivity.class);
   private static final String GET_CONFIG_INFO = "getConfigInfo";
   /**
    * Key of the future from vcTaskMonitor that completes when the reconfigure task ends;
    * RECONFIG_VM_TASK instead holds the reconfigure call's own future, which yields only the task
    * reference.
    */
   private static final String RECONFIG_VM = "reconfigVm";
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;
   @Autowired
   private SerialHelper serialHelper;

   private Client vlsiClient;
   private String vmId;
   private SerialTypes.UpdateSpec serialSpec;
   /**
    * Set in phaseBegin and reused by phaseReconfigureVm, so it is null until the first phase has
    * run.
    */
   private ManagedObjectReference vmMoref;

   public SerialUpdateActivity(Client vlsiClient, String vmId, String serialId, SerialTypes.UpdateSpec serialSpec) {
      // The serial port id becomes the activity's entity id; phaseReconfigureVm reads it back with
      // getEntityId rather than from a field.
      super(VapiUtil.newHandle(), serialId);

      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.serialSpec = serialSpec;
   }

   @Override
   public Phase phaseBegin()
   {
      vmMoref = IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ConfigInfo> future =
              new BlockingFuture<ConfigInfo>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);
      return PHASES.phaseReconfigureVm();
   }

   public Phase phaseReconfigureVm() {
      // Result of the getConfig call registered in phaseBegin; its device list is what the edit
      // spec is built against.
      ConfigInfo configInfo = (ConfigInfo) getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.debug("VM ConfigInfo: {}", configInfo);

      String serialId = getEntityId();
      ConfigSpec configSpec = createConfigSpec(configInfo, vmId, serialId, serialSpec);

      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ManagedObjectReference> future =
              new BlockingFuture<ManagedObjectReference>();

      logger.debug("Reconfiguring VM {}", targetVm.getName());
      targetVm.reconfigure(configSpec, future);
      registerFuture(RECONFIG_VM_TASK, future);
      return PHASES.phaseOnReconfigureTaskAvailable();
   }

   public Phase phaseOnReconfigureTaskAvailable() {
      ManagedObjectReference taskMoRef = (ManagedObjectReference) getUncheckedFutureResult(RECONFIG_VM_TASK);
      logger.debug("Task Moref = {}", taskMoRef);

      // The reconfigure call only returns a task reference; this monitor future completes when
      // that task finishes, and the next phase reads it before finishing.
      java.util.concurrent.Future<ManagedObjectReference> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
      registerFuture(RECONFIG_VM, taskFuture);
      return PHASES.phaseOnReconfigureVmComplete();
   }

   public Phase phaseOnReconfigureVmComplete() {
      // Only completion matters here; the task result itself is discarded.
      getUncheckedFutureResult(RECONFIG_VM);
      return finish();
   }

   private ConfigSpec createConfigSpec(ConfigInfo configInfo, String vmId, String serialId, SerialTypes.UpdateSpec serialSpec) {
   ConfigSpec configSpec = new ConfigSpec();
      List<VirtualDeviceSpec> hardwareSpecList = new ArrayList<VirtualDeviceSpec>();

      // Builds a single edit spec for the port from the VM's current devices, so the device-change
      // array always has exactly one entry.
      VirtualDeviceSpec deviceSpec = serialHelper.createSerialPortEditSpec(
              configInfo.getHardware().getDevice(), vmId, serialId, serialSpec);
      hardwareSpecList.add(deviceSpec);
      configSpec.setDeviceChange(hardwareSpecList.toArray(new VirtualDeviceSpec[hardwareSpecList.size()]));

      return configSpec;
   }
}
