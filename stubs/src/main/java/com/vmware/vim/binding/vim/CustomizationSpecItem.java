/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.customization.Specification;
import com.vmware.vim.binding.vmodl.DynamicData;

public class CustomizationSpecItem implements DynamicData {
   private static final long serialVersionUID = 1L;

   public CustomizationSpecInfo info;
   public Specification spec;

   public CustomizationSpecInfo getInfo() {
      return info;
   }

   public void setInfo(CustomizationSpecInfo info) {
      this.info = info;
   }

   public Specification getSpec() {
      return spec;
   }

   public void setSpec(Specification spec) {
      this.spec = spec;
   }
}
