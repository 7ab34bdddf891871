/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vmodl;

public class DynamicProperty implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String name;
   public Object val;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Object getVal() {
      return val;
   }

   public void setVal(Object val) {
      this.val = val;
   }
}
