/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualSerialPort extends VirtualDevice {
   private static final long serialVersionUID = 1L;

   public boolean yieldOnPoll;

   public boolean isYieldOnPoll() {
      return yieldOnPoll;
   }

   public void setYieldOnPoll(boolean yieldOnPoll) {
      this.yieldOnPoll = yieldOnPoll;
   }

   public static class DeviceBackingInfo extends VirtualDevice.DeviceBackingInfo {
      private static final long serialVersionUID = 1L;

      public DeviceBackingInfo() {
      }

      public DeviceBackingInfo(String deviceName, Boolean useAutoDetect) {
         this.deviceName = deviceName;
         this.useAutoDetect = useAutoDetect;
      }
   }

   public static class FileBackingInfo extends VirtualDevice.FileBackingInfo {
      private static final long serialVersionUID = 1L;

      public FileBackingInfo() {
      }

      public FileBackingInfo(String fileName, ManagedObjectReference datastore, String backingObjectId) {
         this.fileName = fileName;
         this.datastore = datastore;
         this.backingObjectId = backingObjectId;
      }
   }

   public static class PipeBackingInfo extends VirtualDevice.BackingInfo {
      private static final long serialVersionUID = 1L;

      public String pipeName;
      public String endpoint;
      public Boolean noRxLoss;

      public String getPipeName() {
         return pipeName;
      }

      public void setPipeName(String pipeName) {
         this.pipeName = pipeName;
      }

      public String getEndpoint() {
         return endpoint;
      }

      public void setEndpoint(String endpoint) {
         this.endpoint = endpoint;
      }

      public Boolean getNoRxLoss() {
         return noRxLoss;
      }

      public void setNoRxLoss(Boolean noRxLoss) {
         this.noRxLoss = noRxLoss;
      }
   }

   public static class URIBackingInfo extends VirtualDevice.URIBackingInfo {
      private static final long serialVersionUID = 1L;
   }
}
