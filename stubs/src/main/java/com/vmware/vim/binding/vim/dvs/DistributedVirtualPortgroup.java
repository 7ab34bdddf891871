/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vim.Network;

public interface DistributedVirtualPortgroup extends Network {
}
