/*
 * Holds a folder's identifier, its name and its childType list.
 */
package com.vmware.vsphereshim.query.model;

import java.util.List;

public class FolderModel {
   private String folder;
   private String name;
   private List<String> childType;
   /**
    * The list is stored by reference, so getChildType returns the caller's own list and later
    * changes to it show through.
    */
   public FolderModel(String folder, String name, List<String> childType) {
      this.folder = folder;
      this.name = name;
      this.childType = childType;
   }

   public String getFolder() {
      return folder;
   }
   public String getName() {
      return name;
   }
   public List<String> getChildType() {
      return childType;
   }
}
