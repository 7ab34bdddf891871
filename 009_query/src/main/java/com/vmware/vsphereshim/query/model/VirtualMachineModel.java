/*
 * Carries one virtual machine row as built by the query layer: identifier, name, power state, CPU
 * count, memory size, host, hardware version, environment browser and guest OS id. All fields are
 * set in the constructor and only read through getters, and toString formats them one per line.
 */
package com.vmware.vsphereshim.query.model;

import com.vmware.vim.binding.vim.VirtualMachine;

public class VirtualMachineModel {
   private String virtualMachine;
   private String name;
   private VirtualMachine.PowerState powerState;
   /**
    * The counts are Long and may be null when the column was not read.
    */
   private Long cpuCount;
   private Long memorySize;
   private String host;
   private String hardwareVersion;
   private String environmentBrowser;
   private String guestOsId;

   public VirtualMachineModel(String virtualMachine, String name,
                              VirtualMachine.PowerState powerState, Long cpuCount, Long memorySize, String host,
                              String hardwareVersion, String environmentBrowser, String guestOsId) {
      this.virtualMachine = virtualMachine;
      this.name = name;
      this.powerState = powerState;
      this.cpuCount = cpuCount;
      this.memorySize = memorySize;
      this.host = host;
      this.hardwareVersion = hardwareVersion;
      this.environmentBrowser = environmentBrowser;
      this.guestOsId = guestOsId;
   }

   public String getVirtualMachine() {
      return virtualMachine;
   }
   public String getName() {
      return name;
   }
   public VirtualMachine.PowerState getPowerState() {
      return powerState;
   }
   public Long getCpuCount() {
      return cpuCount;
   }
   public Long getMemorySize() {
      return memorySize;
   }
   public String getHost() {
      return host;
   }
   public String getHardwareVersion() {
      return hardwareVersion;
   }
   public String getEnvironmentBrowser() { return environmentBrowser;}
   public String getGuestOsId() { return guestOsId; }

   @Override
   public String toString() {
      // Fields printed without a check always appear, and a null one shows as the text null.
      String result = "virtualMachine: " + virtualMachine + "\n" +
                      "Name: " + name + "\n" +
                      "powerState: " + powerState + "\n" +
                      "chost: " + host;
      // The CPU count and memory size lines are left out entirely when those values are null. For
      // example, an object built with only an id and a name prints seven lines.
      if (cpuCount != null) {
         result += ("\n" + "cpuCount: " + cpuCount);
      }
      if (memorySize != null) {
         result += ("\n" + "memorySize: " + memorySize);
      }
      result += "\n" + "hardwareVersion: " + hardwareVersion + "\n" +
                "guestOs: " + guestOsId + "\n" +
                "environmentBrowser: " + environmentBrowser;

      return result;
   }
}
