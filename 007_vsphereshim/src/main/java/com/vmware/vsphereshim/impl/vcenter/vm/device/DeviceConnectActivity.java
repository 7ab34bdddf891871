/*
 * Connects or disconnects one device of a virtual machine, depending on the connect flag. The
 * phases run in a fixed chain: read the VM's runtime info and reject anything not powered on, then
 * read its configuration and find the device by id and class. If the device is already in the
 * wanted state, the activity stops with an error; otherwise it submits a reconfigure with a single
 * device change and waits for the vCenter task through VcTaskMonitor. Each phase hands its result
 * to the next through a future registered under one of the key constants, and any failed check
 * ends the activity with a vAPI error instead of reaching the next phase.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.std.errors.AlreadyInDesiredState;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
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
public class DeviceConnectActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(DeviceConnectActivity.class);

   private static final DeviceConnectActivity PHASES = Phases.of(DeviceConnectActivity.class);

   private static final String GET_RUNTIME_INFO = "getRuntimeInfo";
   private static final String GET_CONFIG_INFO = "getConfigInfo";
   private static final String RECONFIG_VM = "reconfigVm";
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   @Autowired
   private DeviceHelper deviceHelper;

   private Client vlsiClient;
   private String vmId;
   /**
    * Passed to DeviceHelper.findDevice together with the device id to pick the device.
    */
   private Class deviceClass;
   private boolean connect;
   /**
    * Set in phaseBegin and reused by later phases to create fresh stubs, so it is null until
    * phaseBegin has run.
    */
   private ManagedObjectReference vmMoref;

   public DeviceConnectActivity(Client vlsiClient, String vmId, String deviceId,
         Class deviceClass, boolean connect) {

      // The device id goes to the superclass instead of a field; the phases read it back with
      // getEntityId().
      super(VapiUtil.newHandle(), deviceId);
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.deviceClass = deviceClass;
      this.connect = connect;
   }

   @Override
   public Phase phaseBegin() {
      vmMoref = IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm = (VirtualMachine) this.vlsiClient
            .createStub(VirtualMachine.class, vmMoref);

      Future<RuntimeInfo> future = new BlockingFuture<RuntimeInfo>();
      targetVm.getRuntime(future);
      registerFuture(GET_RUNTIME_INFO, future);

      return PHASES.phaseGetConfigInfo();
   }

   public Phase phaseGetConfigInfo() {
      RuntimeInfo runtimeInfo = getUncheckedFutureResult(GET_RUNTIME_INFO);
      String deviceId = getEntityId();
      // Any power state other than poweredOn, such as suspended, fails here. The connect flag
      // picks the connect or disconnect message key, and both messages take the device and VM ids
      // as arguments.
      if (runtimeInfo.powerState != VirtualMachine.PowerState.poweredOn) {
         if (this.connect) {
            return finish(VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                  "com.vmware.api.vcenter.vm.device.connect.not_powered_on",
                  new Object[] {deviceId, vmId}));
         } else {
            return finish(VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                  "com.vmware.api.vcenter.vm.device.disconnect.not_powered_on",
                  new Object[] {deviceId, vmId}));
         }
      }

      VirtualMachine targetVm = (VirtualMachine) this.vlsiClient
            .createStub(VirtualMachine.class, vmMoref);
      Future<ConfigInfo> future = new BlockingFuture<ConfigInfo>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);
      return PHASES.phaseReconfigureVm();
   }

   public Phase phaseReconfigureVm() {
      ConfigInfo configInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
      String deviceId = getEntityId();
      VirtualDevice device = deviceHelper.findDevice(configInfo.getHardware().getDevice(),
            deviceId, deviceClass);
      // A null from findDevice means no device with this id and class was found in the hardware
      // list, and it is reported as NotFound.
      if (device == null) {
         logger.debug("No device with ID {} found on virtual machine {}.", deviceId, vmId);
         return finish(VapiErrorBuilder.build(NotFound.class,
               "com.vmware.api.vcenter.vm.device.not_found", new Object[] {deviceId, vmId}));
      } else if (device.connectable.connected == connect) {
         if (connect) {
            return finish(VapiErrorBuilder.build(AlreadyInDesiredState.class,
                  "com.vmware.api.vcenter.vm.device.already_connected",
                  new Object[] {deviceId}));
         } else {
            return finish(VapiErrorBuilder.build(AlreadyInDesiredState.class,
                  "com.vmware.api.vcenter.vm.device.already_disconnected",
                  new Object[] {deviceId}));
         }
      }

      ConfigSpec configSpec = this.createConnectSpec(device, connect);
      VirtualMachine targetVm = (VirtualMachine) this.vlsiClient
            .createStub(VirtualMachine.class, vmMoref);

      Future<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
      // getName() is called here without a future, unlike the other stub calls in this class.
      logger.debug("Reconfiguring VM with name = {}", targetVm.getName());
      targetVm.reconfigure(configSpec, future);
      // RECONFIG_VM_TASK holds the reconfigure future, whose value is the task reference;
      // RECONFIG_VM later holds the monitor future.
      registerFuture(RECONFIG_VM_TASK, future);
      return PHASES.phaseOnReconfigureTaskAvailable();
   }

   public Phase phaseOnReconfigureTaskAvailable() {
      ManagedObjectReference taskMoRef = getUncheckedFutureResult(RECONFIG_VM_TASK);
      logger.debug("Task Moref = {}", taskMoRef);

      java.util.concurrent.Future<ManagedObjectReference> taskFuture =
         vcTaskMonitor.monitorTask(taskMoRef);
      registerFuture(RECONFIG_VM, taskFuture);
      return PHASES.phaseOnReconfigureVmComplete();
   }

   public Phase phaseOnReconfigureVmComplete() {
      // The value is discarded; reading it ties the finish to the monitored reconfigure task.
      getUncheckedFutureResult(RECONFIG_VM);
      return finish();
   }

   /**
    * Wraps the single VirtualDeviceSpec from DeviceHelper in a ConfigSpec as a one-element device
    * change array; the list exists only to build that array.
    */
   private ConfigSpec createConnectSpec(VirtualDevice device, boolean connect) {
      ConfigSpec configSpec = new ConfigSpec();
      List<VirtualDeviceSpec> hardwareSpecList = new ArrayList<VirtualDeviceSpec>();

      VirtualDeviceSpec deviceSpec = this.deviceHelper.createDeviceConnectSpec(device, connect);
      hardwareSpecList.add(deviceSpec);

      configSpec.setDeviceChange(hardwareSpecList.toArray(new VirtualDeviceSpec[hardwareSpecList
            .size()]));

      return configSpec;
   }
}
