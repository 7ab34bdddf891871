/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * This stub keeps a subset of the public VM config spec, which also carries properties such as
 * uuid, annotation, extraConfig, changeVersion, cpuAllocation and memoryAllocation that cannot be
 * set here.
 */
public class ConfigSpec implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String name;
   public String instanceUuid;
   public String guestId;
   public String firmware;
   public FileInfo files;
   public ToolsConfigInfo tools;
   public BootOptions bootOptions;
   public VirtualDeviceSpec[] deviceChange;
   public ProfileSpec[] vmProfile;
   public ScheduledHardwareUpgradeInfo scheduledHardwareUpgradeInfo;
   public String version;
   public Integer numCPUs;
   public Integer numCoresPerSocket;
   public Long memoryMB;
   public Boolean cpuHotAddEnabled;
   public Boolean cpuHotRemoveEnabled;
   public Boolean memoryHotAddEnabled;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getInstanceUuid() {
      return instanceUuid;
   }

   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }

   public String getGuestId() {
      return guestId;
   }

   public void setGuestId(String guestId) {
      this.guestId = guestId;
   }

   public String getFirmware() {
      return firmware;
   }

   public void setFirmware(String firmware) {
      this.firmware = firmware;
   }

   public FileInfo getFiles() {
      return files;
   }

   public void setFiles(FileInfo files) {
      this.files = files;
   }

   public ToolsConfigInfo getTools() {
      return tools;
   }

   public void setTools(ToolsConfigInfo tools) {
      this.tools = tools;
   }

   public BootOptions getBootOptions() {
      return bootOptions;
   }

   public void setBootOptions(BootOptions bootOptions) {
      this.bootOptions = bootOptions;
   }

   public VirtualDeviceSpec[] getDeviceChange() {
      return deviceChange;
   }

   public void setDeviceChange(VirtualDeviceSpec[] deviceChange) {
      this.deviceChange = deviceChange;
   }

   public ProfileSpec[] getVmProfile() {
      return vmProfile;
   }

   public void setVmProfile(ProfileSpec[] vmProfile) {
      this.vmProfile = vmProfile;
   }

   public ScheduledHardwareUpgradeInfo getScheduledHardwareUpgradeInfo() {
      return scheduledHardwareUpgradeInfo;
   }

   public void setScheduledHardwareUpgradeInfo(ScheduledHardwareUpgradeInfo scheduledHardwareUpgradeInfo) {
      this.scheduledHardwareUpgradeInfo = scheduledHardwareUpgradeInfo;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public Integer getNumCPUs() {
      return numCPUs;
   }

   public void setNumCPUs(Integer numCPUs) {
      this.numCPUs = numCPUs;
   }

   public Integer getNumCoresPerSocket() {
      return numCoresPerSocket;
   }

   public void setNumCoresPerSocket(Integer numCoresPerSocket) {
      this.numCoresPerSocket = numCoresPerSocket;
   }

   public Long getMemoryMB() {
      return memoryMB;
   }

   public void setMemoryMB(Long memoryMB) {
      this.memoryMB = memoryMB;
   }

   public Boolean getCpuHotAddEnabled() {
      return cpuHotAddEnabled;
   }

   public void setCpuHotAddEnabled(Boolean cpuHotAddEnabled) {
      this.cpuHotAddEnabled = cpuHotAddEnabled;
   }

   public Boolean getCpuHotRemoveEnabled() {
      return cpuHotRemoveEnabled;
   }

   public void setCpuHotRemoveEnabled(Boolean cpuHotRemoveEnabled) {
      this.cpuHotRemoveEnabled = cpuHotRemoveEnabled;
   }

   public Boolean getMemoryHotAddEnabled() {
      return memoryHotAddEnabled;
   }

   public void setMemoryHotAddEnabled(Boolean memoryHotAddEnabled) {
      this.memoryHotAddEnabled = memoryHotAddEnabled;
   }
}
