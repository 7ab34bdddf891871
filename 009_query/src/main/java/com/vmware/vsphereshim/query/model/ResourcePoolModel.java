/*
 * Holds a resource pool's identifier string, its name and its children.
 */
package com.vmware.vsphereshim.query.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public class ResourcePoolModel {
   private String resourcePool;
   private String name;
   /**
    * Children stay as ManagedObjectReference objects rather than strings, and the list is stored
    * and returned by reference.
    */
   List<ManagedObjectReference> children;

   public ResourcePoolModel(String resourcePool, String name, List<ManagedObjectReference> children) {
      this.resourcePool = resourcePool;
      this.name = name;
      this.children = children;
   }

   public String getResourcePool() {
      return resourcePool;
   }
   public String getName() {
      return name;
   }
   public List<ManagedObjectReference> getChildren() { return children; }
}
