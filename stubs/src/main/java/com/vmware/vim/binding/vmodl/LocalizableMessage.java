/* Stand-in for the maker's VMODL binding library: only what this project calls. */
package com.vmware.vim.binding.vmodl;

/** A message with a key, its arguments and a default text. */
public interface LocalizableMessage extends DynamicData {

   String getKey();

   KeyAnyValue[] getArg();

   String getMessage();
}
