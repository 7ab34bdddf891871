package com.vmware.vsphereshim.impl.vcenter.vm.device.disk;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.DiskTypes;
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

/**
 * The DiskCreateActivity provides an implementation for the disk create API.
 *
 */
@TransientActivity
public class DiskCreateActivity extends SimpleActivity<String> {

   private static final Logger logger = LoggerFactory.getLogger(DiskCreateActivity.class);

   /**
    * Phase handle for this class. Each phase names the next one by calling a method on it, so
    * renaming a phase method means updating the call that returns it.
    */
   private static final DiskCreateActivity PHASES = Phases.of(DiskCreateActivity.class);

   /**
    * Keys that pair each registerFuture with its getUncheckedFutureResult. GET_CONFIG_INFO is
    * registered twice: once before the reconfigure and again afterwards to read the added disk.
    */
   private static final String GET_CONFIG_INFO = "getConfigInfo";
   /**
    * RECONFIG_VM_TASK holds the task reference returned by reconfigure. RECONFIG_VM holds the
    * monitor future that completes when that task ends.
    */
   private static final String RECONFIG_VM = "reconfigVm";
   private static final String RECONFIG_VM_TASK = "reconfigVmTask";
   private static final String ENVIRONMENT_BROWSER_FUTURE = "getEnvironmentBrowser";
   private static final String QUERY_CONFIG_OPTIONS_FUTURE = "getQueryConfigOptions";

   @Autowired private VcTaskMonitor vcTaskMonitor;
   @Autowired private DiskHelper diskHelper;

   private Client vlsiClient;
   private String vmId;
   private DiskTypes.CreateSpec diskSpec;
   /**
    * Set by createConfigSpec and read in phaseOnGetConfigComplete to match the added disk. It
    * stays null if no disk spec was passed.
    */
   private VirtualDeviceSpec deviceSpec;
   private ManagedObjectReference vmMoref;

   /**
    * Creates the DiskCreateActivity
    * @param vlsiClient the {@link Client} to get VM object stub
    * @param vmId the VM moID
    * @param diskSpec the {@link DiskTypes.CreateSpec}
    */
   public DiskCreateActivity(Client vlsiClient, String vmId, DiskTypes.CreateSpec diskSpec) {
      // A new entity ID is generated because the disk has no ID until the reconfigure finishes.
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());
      this.vlsiClient = vlsiClient;
      this.vmId = vmId;
      this.diskSpec = diskSpec;
   }

   /**
    * Gets the VM config info and, if needed, the environment browser.
    */
   public Phase phaseBegin() {
      vmMoref = IdUtils.createVmMoRef(vmId, null);
      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);

      // Launch a future to get the ConfigInfo.
      Future<ConfigInfo> configInfoBlockingFuture = new BlockingFuture<>();
      targetVm.getConfig(configInfoBlockingFuture);
      registerFuture(GET_CONFIG_INFO, configInfoBlockingFuture);

      // Get environmentBrowser only if either disk type or disk size is
      // not provided.
      if (diskSpec.getType() == null ||
          ((diskSpec.getNewVmdk() != null) && (diskSpec.getNewVmdk().getCapacity() == null))) {
         // This test is repeated in the next two phases and must match exactly, because each later
         // phase reads the futures this branch registers. A missing type alone triggers it even
         // without a new VMDK. A missing capacity only counts when a new VMDK is requested.
         logger.debug("Disk type or capacity not provided in Spec. Trying to get recommended type or disk size from config options");
         logger.debug("Getting environment browser for {}...", vmMoref);
         Future<ManagedObjectReference> envBrowserfuture = new BlockingFuture<>();
         targetVm.getEnvironmentBrowser(envBrowserfuture);
         registerFuture(ENVIRONMENT_BROWSER_FUTURE, envBrowserfuture);
      }
      return PHASES.phaseOnQueryConfigInfoComplete();
   }

   /**
    * Issues a queryConfigOption call to get the config options
    */
   public Phase phaseOnQueryConfigInfoComplete() {
      ConfigInfo configInfo =
         getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.trace("VM ConfigInfo {}", configInfo);

      // Query config options only if disk type or disk size is not provided in incoming spec.
      if (diskSpec.getType() == null ||
          ((diskSpec.getNewVmdk() != null) && (diskSpec.getNewVmdk().getCapacity() == null))) {
         // This key is present only because phaseBegin took the same branch and registered it.
         ManagedObjectReference environmentBrowserMoref =
            getUncheckedFutureResult(ENVIRONMENT_BROWSER_FUTURE);
         EnvironmentBrowser environmentBrowser =
            vlsiClient.createStub(EnvironmentBrowser.class, environmentBrowserMoref);

         Future<ConfigOption> queryConfigOptionsFuture = new BlockingFuture<>();
         // No key and no host are passed to queryConfigOption.
         environmentBrowser.queryConfigOption(null, null, queryConfigOptionsFuture);
         registerFuture(QUERY_CONFIG_OPTIONS_FUTURE, queryConfigOptionsFuture);
      }
      // The first ConfigInfo is passed on as an argument, since the GET_CONFIG_INFO key is
      // registered again after the reconfigure.
      return PHASES.phaseReconfigureVm(configInfo);
   }

   /**
    * Launches the reconfigure call.
    *
    * @param configInfo the VM {@link ConfigInfo}
    */
   public Phase phaseReconfigureVm(ConfigInfo configInfo) {
      // Stays null when both type and capacity were supplied, and createConfigSpec then hands null
      // to the helper.
      ConfigOption configOption = null;
      // Set recommended values only if disk type or disk size is not provided in incoming spec.
      if (diskSpec.getType() == null ||
          ((diskSpec.getNewVmdk() != null) && (diskSpec.getNewVmdk().getCapacity() == null))) {
         configOption = getUncheckedFutureResult(QUERY_CONFIG_OPTIONS_FUTURE);
         logger.trace("VM ConfigOption {}", configOption);

         // Update the spec with recommended values.
         List<DiskTypes.CreateSpec> createSpecList = new ArrayList<>();
         // The list holds this activity's own diskSpec, so anything the helper sets on that
         // element is what createConfigSpec builds from below.
         createSpecList.add(diskSpec);
         diskHelper.setRecommendedDiskSizeInBytes(createSpecList, configOption, configInfo.guestId);
      }

      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);

      Future<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
      logger.debug("Reconfiguring VM {}", targetVm.getName());
      // Also records deviceSpec, which the final phase needs to find the new disk.
      ConfigSpec configSpec = createConfigSpec(diskSpec, configInfo, configOption);
      targetVm.reconfigure(configSpec, future);
      // This future yields the reconfigure task's reference, not its outcome. The next phase waits
      // on the task itself.
      registerFuture(RECONFIG_VM_TASK, future);

      return PHASES.phaseOnReconfigureTaskAvailable();
   }

   /**
    * Start a task monitor to wait for the reconfigure task to complete.
    */
   public Phase phaseOnReconfigureTaskAvailable() {
      ManagedObjectReference taskMoRef = getUncheckedFutureResult(RECONFIG_VM_TASK);
      logger.debug("Reconfiguring VM task Moref = {}", taskMoRef);

      // The monitor's future completes when the task ends. It is only read in phaseGetConfig.
      java.util.concurrent.Future<ManagedObjectReference> taskFuture =
         vcTaskMonitor.monitorTask(taskMoRef);
      registerFuture(RECONFIG_VM, taskFuture);

      return PHASES.phaseGetConfig();
   }

   /**
    * Gets the Config info.
    */
   public Phase phaseGetConfig() {
      // Waits for the reconfigure task, and the value is unused. The fresh ConfigInfo must be
      // fetched after this so that it includes the added disk.
      getUncheckedFutureResult(RECONFIG_VM);

      VirtualMachine targetVm = vlsiClient.createStub(VirtualMachine.class, vmMoref);
      Future<ConfigInfo> future = new BlockingFuture<>();
      targetVm.getConfig(future);

      // Reuses the key; the earlier ConfigInfo was already read in phaseOnQueryConfigInfoComplete.
      registerFuture(GET_CONFIG_INFO, future);
      return PHASES.phaseOnGetConfigComplete();
   }

   /**
    * Uses the configInfo to find the created disk and returns its key.
    */
   public Phase phaseOnGetConfigComplete() {
      ConfigInfo newConfigInfo = getUncheckedFutureResult(GET_CONFIG_INFO);
      logger.trace("VM ConfigInfo after adding disk: {}", newConfigInfo);

      VirtualDevice disk = diskHelper.findStorageDevice(newConfigInfo.getHardware().getDevice(), deviceSpec);
      // No device in the updated hardware matched deviceSpec, so no disk ID can be reported even
      // though the reconfigure completed.
      if (disk == null) {
         logger.error("Error finding created disk for vm: {}", vmId);
         return finish(VapiErrorBuilder.build(
            com.vmware.vapi.std.errors.Error.class,
            "com.vmware.api.vcenter.vm.device.disk.no_id", new Object[0]));
      } else {
         // The device key, as a string, is the result of the create call.
         return finish(String.valueOf(disk.getKey()));
      }

   }

   /**
    * Creates a ConfigSpec with the device change adding the disk.
    *
    * @param diskSpec {@link DiskTypes.CreateSpec} the disk create spec from the API call.
    * @param configInfo {@link ConfigInfo}  the ConfigInfo from the
    *        VirtualMachine.getConfig() call.
    * @param configOption {@link ConfigOption} the ConfigOption from the
    *        EnvironmentBrowser.queryConfigOption() call.
    *  @return {@link ConfigSpec} the VirtualMachine Spec with the disk create
    *          Device
    */
   private ConfigSpec createConfigSpec(
      DiskTypes.CreateSpec diskSpec, ConfigInfo configInfo, ConfigOption configOption) {
      ConfigSpec configSpec = new ConfigSpec();
      List<VirtualDeviceSpec> hardwareSpecList = new ArrayList<>();
      // With a null spec the device change list is empty and deviceSpec remains null.
      if (diskSpec != null) {
         List<VirtualDeviceSpec> diskSpecList = diskHelper
            .createDiskDeviceAddConfigSpecForDiskCreate(vmId, configInfo.getFiles().getVmPathName(),
               configInfo.getHardware().getDevice(), Arrays.asList(diskSpec), configOption,
               configInfo.getGuestId());
         hardwareSpecList.addAll(diskSpecList);
         // Only the first returned spec is kept for the lookup after the reconfigure, so the
         // helper must return the disk's spec first.
         deviceSpec = diskSpecList.get(0);
      }
      configSpec.setDeviceChange(
         hardwareSpecList.toArray(new VirtualDeviceSpec[hardwareSpecList.size()]));

      return configSpec;
   }
}
