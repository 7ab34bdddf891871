/* Stand-in for the maker's VMODL binding library: only what this project calls. */
package com.vmware.vim.binding.vmodl;

/** A managed object of the management API, reached through a stub. */
public interface ManagedObject {

   /** The reference of the object this stub stands for. */
   ManagedObjectReference _getRef();
}
