/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

public class KeyAnyValueImpl implements KeyAnyValue {
   private static final long serialVersionUID = 1L;

   public String key;
   public Object value;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}
