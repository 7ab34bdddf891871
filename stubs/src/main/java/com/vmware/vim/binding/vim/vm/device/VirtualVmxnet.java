/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm.device;

public class VirtualVmxnet extends VirtualEthernetCard {
   private static final long serialVersionUID = 1L;
}
