/* Stand-in for the maker's generated API bindings: only what this project calls. */
package com.vmware.vcenter.storage.policies;

import java.util.List;

/** Types of the service of the VMs that use a storage policy. */
public interface VMTypes {

   /** Whether the VM home uses the policy, and the keys of the disks that use it. */
   public static final class Info {
      private Boolean vmHome;
      private List<String> disks;

      public Boolean getVmHome() {
         return vmHome;
      }

      public void setVmHome(Boolean vmHome) {
         this.vmHome = vmHome;
      }

      public List<String> getDisks() {
         return disks;
      }

      public void setDisks(List<String> disks) {
         this.disks = disks;
      }
   }
}
