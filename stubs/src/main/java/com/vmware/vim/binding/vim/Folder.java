/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.Future;

public interface Folder extends ManagedEntity {
   ManagedObjectReference[] getChildEntity();
   TypeName[] getChildType();
   ManagedObjectReference createDatacenter(String name);
   void createVm(ConfigSpec config, ManagedObjectReference pool, ManagedObjectReference host, Future<ManagedObjectReference> result);
   void addStandaloneHost(ConnectSpec spec, ComputeResource.ConfigSpec compResSpec, boolean addConnected, String license, Future<ManagedObjectReference> result);
}
