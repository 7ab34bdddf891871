/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.Capability;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface VirtualMachine extends ManagedEntity {
   void getConfig(Future<ConfigInfo> result);
   void getRuntime(Future<RuntimeInfo> result);
   void getGuest(Future<GuestInfo> result);
   void getCapability(Future<Capability> result);
   void getEnvironmentBrowser(Future<ManagedObjectReference> result);
   void powerOn(ManagedObjectReference host, Future<ManagedObjectReference> result);
   void powerOff(Future<ManagedObjectReference> result);
   void suspend(Future<ManagedObjectReference> result);
   void reset(Future<ManagedObjectReference> result);
   void shutdownGuest(Future<Void> result);
   void rebootGuest(Future<Void> result);
   void standbyGuest(Future<Void> result);
   void reconfigure(ConfigSpec spec, Future<ManagedObjectReference> result);
   void relocate(RelocateSpec spec, String priority, Future<ManagedObjectReference> result);
   void clone(ManagedObjectReference folder, String name, CloneSpec spec, Future<ManagedObjectReference> result);
   void upgradeVirtualHardware(String version, Future<ManagedObjectReference> result);
   void upgradeTools(String installerOptions, Future<ManagedObjectReference> result);
   void mountToolsInstaller(Future<Void> result);
   void unmountToolsInstaller(Future<Void> result);
   void acquireTicket(String ticketType, Future<Ticket> result);
   void queryPolicyStatus(String policy, Future<ComputePolicyStatus> result);

   public enum PowerState {
      poweredOff, poweredOn, suspended
   }

   /**
    * The vSphere API's ticket also carries port, cfgFile and sslThumbprint; this stub keeps only
    * ticket and host.
    */
   public static class Ticket implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String ticket;
      public String host;

      public String getTicket() {
         return ticket;
      }

      public void setTicket(String ticket) {
         this.ticket = ticket;
      }

      public String getHost() {
         return host;
      }

      public void setHost(String host) {
         this.host = host;
      }
   }
}
