/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.ConnectInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface Datacenter extends ManagedEntity {
   ManagedObjectReference getVmFolder();
   ManagedObjectReference getHostFolder();
   ManagedObjectReference getDatastoreFolder();
   ManagedObjectReference getNetworkFolder();
   void queryConnectionInfo(String hostname, int port, String username, String password, String sslThumbprint, Future<ConnectInfo> result);
}
