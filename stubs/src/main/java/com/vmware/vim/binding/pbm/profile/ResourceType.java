/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.vmodl.DynamicData;

/** The kind of resource a policy applies to, named by a {@link ResourceTypeEnum} string. */
public class ResourceType implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String resourceType;

   public ResourceType() {
   }

   public ResourceType(String resourceType) {
      this.resourceType = resourceType;
   }

   public String getResourceType() {
      return resourceType;
   }

   public void setResourceType(String resourceType) {
      this.resourceType = resourceType;
   }
}
