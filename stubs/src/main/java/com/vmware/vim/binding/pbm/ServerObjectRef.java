/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.DynamicData;

import java.util.Objects;

/** Names a server object (a VM home, a virtual disk, ...) by type and key. */
public class ServerObjectRef implements DynamicData {
   private static final long serialVersionUID = 1L;

   /** The object types the callers name. */
   public enum ObjectType {
      virtualMachine,
      virtualDiskId
   }

   public String objectType;
   public String key;

   public String getObjectType() {
      return objectType;
   }

   public void setObjectType(String objectType) {
      this.objectType = objectType;
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   /** Equal by type and key, so refs to one object collapse in a set. */
   @Override
   public boolean equals(Object o) {
      if (!(o instanceof ServerObjectRef)) {
         return false;
      }
      ServerObjectRef other = (ServerObjectRef) o;
      return Objects.equals(objectType, other.objectType) && Objects.equals(key, other.key);
   }

   @Override
   public int hashCode() {
      return Objects.hash(objectType, key);
   }

   @Override
   public String toString() {
      return objectType + ":" + key;
   }
}
