/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface Datastore extends ManagedEntity {
   void getHost(Future<HostMount[]> result);

   /**
    * This stub's host mount has only key; the vSphere API's version also carries mountInfo.
    */
   public static class HostMount implements DynamicData {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference key;

      public ManagedObjectReference getKey() {
         return key;
      }

      public void setKey(ManagedObjectReference key) {
         this.key = key;
      }
   }
}
