/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

public interface VirtualApp extends ResourcePool {
}
