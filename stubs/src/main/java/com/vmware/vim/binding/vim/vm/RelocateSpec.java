/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Only folder, datastore, pool, host and disk can be set here, while the vSphere API relocate spec
 * also has diskMoveType, deviceChange and profile, among others.
 */
public class RelocateSpec implements DynamicData {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference folder;
   public ManagedObjectReference datastore;
   public ManagedObjectReference pool;
   public ManagedObjectReference host;
   public DiskLocator[] disk;

   public ManagedObjectReference getFolder() {
      return folder;
   }

   public void setFolder(ManagedObjectReference folder) {
      this.folder = folder;
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference datastore) {
      this.datastore = datastore;
   }

   public ManagedObjectReference getPool() {
      return pool;
   }

   public void setPool(ManagedObjectReference pool) {
      this.pool = pool;
   }

   public ManagedObjectReference getHost() {
      return host;
   }

   public void setHost(ManagedObjectReference host) {
      this.host = host;
   }

   public DiskLocator[] getDisk() {
      return disk;
   }

   public void setDisk(DiskLocator[] disk) {
      this.disk = disk;
   }

   public static class DiskLocator implements DynamicData {
      private static final long serialVersionUID = 1L;

      public int diskId;
      public ManagedObjectReference datastore;

      public int getDiskId() {
         return diskId;
      }

      public void setDiskId(int diskId) {
         this.diskId = diskId;
      }

      public ManagedObjectReference getDatastore() {
         return datastore;
      }

      public void setDatastore(ManagedObjectReference datastore) {
         this.datastore = datastore;
      }
   }
}
