/*
 * Turns a vAPI storage policy spec into the vSphere profile spec that sets a virtual machine's
 * storage policy.
 */
package com.vmware.vsphereshim.impl.vcenter.vm;

import com.vmware.vcenter.VMTypes;
import com.vmware.vim.binding.vim.vm.DefaultProfileSpec;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;

import org.apache.commons.lang.StringUtils;

public class VmStoragePolicyHelper {

   public static ProfileSpec createStoragePolicySpec(VMTypes.StoragePolicySpec policySpec) {
      if (policySpec.getPolicy() != null) {
         /* storage policy has been set */
         String policyId = policySpec.getPolicy();
         // A null or empty policy id falls through to a DefaultProfileSpec; only a non-empty id
         // yields a DefinedProfileSpec carrying that id.
         if (StringUtils.isNotEmpty(policyId)) {
            DefinedProfileSpec newSpec = new DefinedProfileSpec();
            newSpec.setProfileId(policyId);
            return newSpec;
         }
      }
      return new DefaultProfileSpec();
   }
}
