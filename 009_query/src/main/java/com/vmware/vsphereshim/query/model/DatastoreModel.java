/*
 * Read-only holder for one datastore row: its identifier, name, file system type, accessibility,
 * free space, capacity and two capability flags. Every field is assigned once in the constructor
 * and only read back through getters.
 */
package com.vmware.vsphereshim.query.model;

import com.vmware.vim.binding.vim.host.FileSystemVolume;

public class DatastoreModel {
   private String datastore;
   private String name;
   private FileSystemVolume.FileSystemType fileSystemType;
   /**
    * Boxed types let a caller pass null for a value that was not fetched, and the getters then
    * return null rather than a default.
    */
   private Boolean accessible;
   private Long freeSpace;
   private Long capacity;
   private Boolean multipleHostAccess;
   private Boolean thinProvisioningSupported;

   /**
    * Arguments are positional and several share a type, so swapping freeSpace and capacity, or the
    * two trailing Booleans, still compiles.
    */
   public DatastoreModel(String datastore, String name,
                         FileSystemVolume.FileSystemType fileSystemType, Boolean accessible,
                         Long freeSpace, Long capacity,
                         Boolean multipleHostAccess,
                         Boolean thinProvisioningSupported) {
      this.datastore = datastore;
      this.name = name;
      this.fileSystemType = fileSystemType;
      this.accessible = accessible;
      this.freeSpace = freeSpace;
      this.capacity = capacity;
      this.multipleHostAccess = multipleHostAccess;
      this.thinProvisioningSupported = thinProvisioningSupported;
   }

   public String getDatastore() {
      return datastore;
   }
   public String getName() {
      return name;
   }
   public FileSystemVolume.FileSystemType getFileSystemType() {
      return fileSystemType;
   }
   public Boolean getAccessible() {
      return accessible;
   }
   public Long getFreeSpace() {
      return freeSpace;
   }
   public Long getCapacity() {
      return capacity;
   }
   public Boolean getMultipleHostAccess() {
      return multipleHostAccess;
   }
   public Boolean getThinProvisioningSupported() {
      return thinProvisioningSupported;
   }
}
