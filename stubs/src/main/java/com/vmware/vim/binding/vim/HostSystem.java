/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface HostSystem extends ManagedEntity {
   void getRuntime(Future<RuntimeInfo> result);
   void disconnect(Future<ManagedObjectReference> result);
   void reconnect(ConnectSpec cnxSpec, ReconnectSpec reconnectSpec, Future<ManagedObjectReference> result);

   /**
    * Empty in this stub; the vSphere API's reconnect spec carries optional settings such as
    * syncState.
    */
   public static class ReconnectSpec implements DynamicData {
      private static final long serialVersionUID = 1L;
   }

   public enum ConnectionState {
      connected, notResponding, disconnected
   }

   public enum PowerState {
      poweredOn, poweredOff, standBy, unknown
   }
}
