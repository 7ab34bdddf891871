/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vmodl.DynamicData;

public class VirtualDisk extends VirtualDevice {
   private static final long serialVersionUID = 1L;

   public long capacityInKB;
   public Long capacityInBytes;
   public StorageIOAllocationInfo storageIOAllocation;
   public VDiskId vDiskId;
   public String[] iofilter;
   public VFlashCacheConfigInfo vFlashCacheConfigInfo;

   public long getCapacityInKB() {
      return capacityInKB;
   }

   public void setCapacityInKB(long capacityInKB) {
      this.capacityInKB = capacityInKB;
   }

   public Long getCapacityInBytes() {
      return capacityInBytes;
   }

   public void setCapacityInBytes(Long capacityInBytes) {
      this.capacityInBytes = capacityInBytes;
   }

   public StorageIOAllocationInfo getStorageIOAllocation() {
      return storageIOAllocation;
   }

   public void setStorageIOAllocation(StorageIOAllocationInfo storageIOAllocation) {
      this.storageIOAllocation = storageIOAllocation;
   }

   public VDiskId getVDiskId() {
      return vDiskId;
   }

   public void setVDiskId(VDiskId vDiskId) {
      this.vDiskId = vDiskId;
   }

   public String[] getIofilter() {
      return iofilter;
   }

   public void setIofilter(String[] iofilter) {
      this.iofilter = iofilter;
   }

   public VFlashCacheConfigInfo getVFlashCacheConfigInfo() {
      return vFlashCacheConfigInfo;
   }

   public void setVFlashCacheConfigInfo(VFlashCacheConfigInfo vFlashCacheConfigInfo) {
      this.vFlashCacheConfigInfo = vFlashCacheConfigInfo;
   }

   /**
    * Has no members in this stub, while in the vSphere API it carries limit, shares and
    * reservation for disk I/O, so none of these can be set or read here.
    */
   public static class StorageIOAllocationInfo implements DynamicData {
      private static final long serialVersionUID = 1L;
   }

   public static class VDiskId implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String id;

      public String getId() {
         return id;
      }

      public void setId(String id) {
         this.id = id;
      }
   }

   /**
    * Empty in this stub, while the vSphere API object holds settings such as reservationInMB,
    * cacheMode and blockSizeInKB.
    */
   public static class VFlashCacheConfigInfo implements DynamicData {
      private static final long serialVersionUID = 1L;
   }

   public static class FlatVer2BackingInfo extends VirtualDevice.FileBackingInfo {
      private static final long serialVersionUID = 1L;

      public String diskMode;
      public Boolean thinProvisioned;

      public String getDiskMode() {
         return diskMode;
      }

      public void setDiskMode(String diskMode) {
         this.diskMode = diskMode;
      }

      public Boolean getThinProvisioned() {
         return thinProvisioned;
      }

      public void setThinProvisioned(Boolean thinProvisioned) {
         this.thinProvisioned = thinProvisioned;
      }
   }

   public static class RawDiskMappingVer1BackingInfo extends VirtualDevice.FileBackingInfo {
      private static final long serialVersionUID = 1L;
   }

   public static class SeSparseBackingInfo extends VirtualDevice.FileBackingInfo {
      private static final long serialVersionUID = 1L;
   }
}
