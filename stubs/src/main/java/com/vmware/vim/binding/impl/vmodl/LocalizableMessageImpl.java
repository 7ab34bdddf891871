/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

public class LocalizableMessageImpl implements LocalizableMessage {
   private static final long serialVersionUID = 1L;

   public String key;
   public KeyAnyValue[] arg;
   public String message;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public KeyAnyValue[] getArg() {
      return arg;
   }

   public void setArg(KeyAnyValue[] arg) {
      this.arg = arg;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }
}
