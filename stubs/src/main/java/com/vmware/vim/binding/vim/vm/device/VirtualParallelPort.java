/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualParallelPort extends VirtualDevice {
   private static final long serialVersionUID = 1L;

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
}
