/*
 * Adds one CD-ROM drive to a virtual machine and returns the new device's key as a string. The
 * phases run in this order: read the VM configuration (and the environment browser when the spec
 * gives no type), query configuration options if needed, submit a reconfigure with an add spec,
 * monitor the task, then read the configuration again to find the new drive. Each phase registers
 * a future under a string key that the next phase reads back. The fields vmMoref and deviceSpec
 * carry state across phases.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.cdrom;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.CdromTypes;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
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

@TransientActivity
public class CdromCreateActivity extends SimpleActivity<String> {
   private static final Logger logger = LoggerFactory.getLogger(CdromCreateActivity.class);
   private static final CdromCreateActivity PHASES = Phases.of(CdromCreateActivity.class);

   /**
    * GET_CONFIG_INFO is registered twice: once for the configuration before the change and once
    * for the configuration after it.
    */
   private static final String GET_CONFIG_INFO = "getConfigInfo";
   private static final String RECONFIG_VM = "reconfigVm";
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";
   private static final String ENVIRONMENT_BROWSER_FUTURE = "getEnvironmentBrowser";
   private static final String QUERY_CONFIG_OPTIONS_FUTURE = "getQueryConfigOptions";

   @Autowired
   private VcTaskMonitor vcTaskMonitor;
   @Autowired
   private CdromHelper cdromHelper;

   private Client vlsiClient;
   private String vmId;
   private CdromTypes.CreateSpec cdromSpec;
   private ManagedObjectReference vmMoref;
   /**
    * Set in createConfigSpec. phaseOnGetConfigComplete matches the new device against it, so it
    * must be set before that phase runs.
    */
   private VirtualDeviceSpec deviceSpec;

   public CdromCreateActivity(Client vlsiClient, String vmId, CdromTypes.CreateSpec cdromSpec) {
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.cdromSpec = cdromSpec;
   }

   public Phase phaseBegin() {
      this.vmMoref = IdUtils.createVmMoRef(this.vmId, null);

      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ConfigInfo> future = new BlockingFuture<>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);

      // Without a type, the helper needs configuration options to choose one. These come from the
      // VM's environment browser, which is requested here alongside the config.
      if (cdromSpec.getType() == null) {
         logger.debug("CD-ROM type not provided in Spec. Trying to get recommended type.");

         logger.debug("Getting environment browser for {}...", vmMoref);
         Future<ManagedObjectReference> envBrowserfuture = new BlockingFuture<>();
         targetVm.getEnvironmentBrowser(envBrowserfuture);
         registerFuture(ENVIRONMENT_BROWSER_FUTURE, envBrowserfuture);
      }

      return PHASES.phaseOnQueryConfigInfoComplete();
   }

   public Phase phaseOnQueryConfigInfoComplete() {
      ConfigInfo configInfo = (ConfigInfo) getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.trace("VM ConfigInfo {}", configInfo);

      // This is the same condition as in phaseBegin, so the environment browser future is read
      // only when it was registered.
      if (cdromSpec.getType() == null) {
         ManagedObjectReference environmentBrowserMoref = (ManagedObjectReference) getUncheckedFutureResult(ENVIRONMENT_BROWSER_FUTURE);

         EnvironmentBrowser environmentBrowser = vlsiClient.createStub(EnvironmentBrowser.class, environmentBrowserMoref);
         Future<ConfigOption> queryConfigOptionsFuture = new BlockingFuture<>();
         // Both null arguments go straight to queryConfigOption. The result reaches
         // phaseReconfigureVm through QUERY_CONFIG_OPTIONS_FUTURE.
         environmentBrowser.queryConfigOption(null, null, queryConfigOptionsFuture);
         registerFuture(QUERY_CONFIG_OPTIONS_FUTURE, queryConfigOptionsFuture);
      }

      // configInfo is handed to the next phase as an argument rather than read again from its
      // future.
      return PHASES.phaseReconfigureVm(configInfo);
   }

   public Phase phaseReconfigureVm(ConfigInfo configInfo) {
      // Stays null when the spec names a type, and is passed to the helper as null in that case.
      ConfigOption configOption = null;
      if (cdromSpec.getType() == null) {
         configOption = (ConfigOption) getUncheckedFutureResult(QUERY_CONFIG_OPTIONS_FUTURE);
         logger.trace("VM ConfigOption {}", configOption);
      }
      ConfigSpec configSpec = createConfigSpec(cdromSpec, configInfo, configOption);

      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ManagedObjectReference> future = new BlockingFuture<>();
      logger.debug("Reconfiguring VM {}", targetVm.getName());
      targetVm.reconfigure(configSpec, future);
      registerFuture(RECONFIG_VM_TASK, future);

      return PHASES.phaseOnReconfigureTaskAvailable();
   }

   public Phase phaseOnReconfigureTaskAvailable() {
      ManagedObjectReference taskMoRef = (ManagedObjectReference) getUncheckedFutureResult(RECONFIG_VM_TASK);
      logger.debug("Task Moref = {}", taskMoRef);

      // The reconfigure call yields only a task reference. phaseGetConfig reads this monitoring
      // future before re-reading the configuration.
      final java.util.concurrent.Future<ManagedObjectReference> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
      registerFuture(RECONFIG_VM, taskFuture);

      return PHASES.phaseGetConfig();
   }

   public Phase phaseGetConfig() {
      // The task result is collected first, so the configuration requested next is read after the
      // reconfigure task.
      getUncheckedFutureResult(RECONFIG_VM);
      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ConfigInfo> future = new BlockingFuture<>();
      targetVm.getConfig(future);
      registerFuture(GET_CONFIG_INFO, future);

      return PHASES.phaseOnGetConfigComplete();
   }

   public Phase phaseOnGetConfigComplete() {
      ConfigInfo newConfigInfo = (ConfigInfo) getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.trace("VM ConfigInfo after adding CD-ROM: {}", newConfigInfo);
      // The helper picks, from the updated device list, the device corresponding to the add spec
      // saved in deviceSpec.
      VirtualDevice cdrom = cdromHelper.findStorageDevice(newConfigInfo.getHardware().getDevice(), deviceSpec);

      if (cdrom == null) {
         logger.error("Error finding created CD-ROM for vm: {}", vmId);
         return finish(VapiErrorBuilder.build(
               com.vmware.vapi.std.errors.Error.class, "com.vmware.api.vcenter.vm.device.cdrom.no_id",
               new Object[0]));
      }

      // The device key becomes the string result; for example, a key of 3000 yields "3000".
      return finish(String.valueOf(cdrom.getKey()));
   }

   /**
    * The helper receives the current devices, the single create spec, the config options (possibly
    * null) and the guest id. With a null cdromSpec, deviceChange is an empty array and deviceSpec
    * is left as it was.
    */
   private ConfigSpec createConfigSpec(CdromTypes.CreateSpec cdromSpec, ConfigInfo configInfo, ConfigOption configOption) {
      ConfigSpec configSpec = new ConfigSpec();
      List<VirtualDeviceSpec> hardwareSpecList = new ArrayList<>();

      if (cdromSpec != null) {
         List<VirtualDeviceSpec> cdromSpecList = cdromHelper.createCdRomDeviceAddSpec(configInfo.getHardware().getDevice(),
               Arrays.asList(cdromSpec), configOption, configInfo.getGuestId());
         hardwareSpecList.addAll(cdromSpecList);
         deviceSpec = cdromSpecList.get(0);   // There is only one cdromSpec (in a List), therefore the only result is in index 0
      }

      configSpec.setDeviceChange(hardwareSpecList.toArray(new VirtualDeviceSpec[hardwareSpecList.size()]));
      return configSpec;
   }

}
