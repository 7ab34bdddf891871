/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualCdrom extends VirtualDevice {
   private static final long serialVersionUID = 1L;

   public static class AtapiBackingInfo extends VirtualDevice.DeviceBackingInfo {
      private static final long serialVersionUID = 1L;

      public AtapiBackingInfo() {
      }

      public AtapiBackingInfo(String deviceName, Boolean useAutoDetect, String backingObjectId) {
         this.deviceName = deviceName;
         this.useAutoDetect = useAutoDetect;
         this.backingObjectId = backingObjectId;
      }
   }

   public static class IsoBackingInfo extends VirtualDevice.FileBackingInfo {
      private static final long serialVersionUID = 1L;

      public IsoBackingInfo() {
      }

      public IsoBackingInfo(String fileName, ManagedObjectReference datastore, String backingObjectId) {
         this.fileName = fileName;
         this.datastore = datastore;
         this.backingObjectId = backingObjectId;
      }
   }

   public static class PassthroughBackingInfo extends VirtualDevice.DeviceBackingInfo {
      private static final long serialVersionUID = 1L;

      public boolean exclusive;

      public PassthroughBackingInfo() {
      }

      public PassthroughBackingInfo(String deviceName, Boolean useAutoDetect, boolean exclusive, String backingObjectId) {
         this.deviceName = deviceName;
         this.useAutoDetect = useAutoDetect;
         this.exclusive = exclusive;
         this.backingObjectId = backingObjectId;
      }

      public boolean isExclusive() {
         return exclusive;
      }

      public void setExclusive(boolean exclusive) {
         this.exclusive = exclusive;
      }
   }

   public static class RemoteAtapiBackingInfo extends VirtualDevice.RemoteDeviceBackingInfo {
      private static final long serialVersionUID = 1L;

      public RemoteAtapiBackingInfo() {
      }

      public RemoteAtapiBackingInfo(String deviceName, Boolean useAutoDetect) {
         this.deviceName = deviceName;
         this.useAutoDetect = useAutoDetect;
      }
   }

   public static class RemotePassthroughBackingInfo extends VirtualDevice.RemoteDeviceBackingInfo {
      private static final long serialVersionUID = 1L;

      public boolean exclusive;

      public RemotePassthroughBackingInfo() {
      }

      public RemotePassthroughBackingInfo(String deviceName, Boolean useAutoDetect, boolean exclusive) {
         this.deviceName = deviceName;
         this.useAutoDetect = useAutoDetect;
         this.exclusive = exclusive;
      }

      public boolean isExclusive() {
         return exclusive;
      }

      public void setExclusive(boolean exclusive) {
         this.exclusive = exclusive;
      }
   }
}
