/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vmodl;

public interface KeyAnyValue extends DynamicData {
   void setKey(String key);
   void setValue(Object value);
}
