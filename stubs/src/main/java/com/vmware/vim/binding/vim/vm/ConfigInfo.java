/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * This stub keeps a small part of the public VM config info, which also carries properties such as
 * uuid, instanceUuid, template and annotation that are absent here.
 */
public class ConfigInfo implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String name;
   public String guestId;
   public String version;
   public String firmware;
   public VirtualHardware hardware;
   public BootOptions bootOptions;
   public Boolean cpuHotAddEnabled;
   public Boolean cpuHotRemoveEnabled;
   public Boolean memoryHotAddEnabled;
   public Long hotPlugMemoryLimit;
   public Long hotPlugMemoryIncrementSize;
   public FileInfo files;
   public ToolsConfigInfo tools;
   public ScheduledHardwareUpgradeInfo scheduledHardwareUpgradeInfo;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getGuestId() {
      return guestId;
   }

   public void setGuestId(String guestId) {
      this.guestId = guestId;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getFirmware() {
      return firmware;
   }

   public void setFirmware(String firmware) {
      this.firmware = firmware;
   }

   public VirtualHardware getHardware() {
      return hardware;
   }

   public void setHardware(VirtualHardware hardware) {
      this.hardware = hardware;
   }

   public BootOptions getBootOptions() {
      return bootOptions;
   }

   public void setBootOptions(BootOptions bootOptions) {
      this.bootOptions = bootOptions;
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

   public Long getHotPlugMemoryLimit() {
      return hotPlugMemoryLimit;
   }

   public void setHotPlugMemoryLimit(Long hotPlugMemoryLimit) {
      this.hotPlugMemoryLimit = hotPlugMemoryLimit;
   }

   public Long getHotPlugMemoryIncrementSize() {
      return hotPlugMemoryIncrementSize;
   }

   public void setHotPlugMemoryIncrementSize(Long hotPlugMemoryIncrementSize) {
      this.hotPlugMemoryIncrementSize = hotPlugMemoryIncrementSize;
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

   public ScheduledHardwareUpgradeInfo getScheduledHardwareUpgradeInfo() {
      return scheduledHardwareUpgradeInfo;
   }

   public void setScheduledHardwareUpgradeInfo(ScheduledHardwareUpgradeInfo scheduledHardwareUpgradeInfo) {
      this.scheduledHardwareUpgradeInfo = scheduledHardwareUpgradeInfo;
   }
}
