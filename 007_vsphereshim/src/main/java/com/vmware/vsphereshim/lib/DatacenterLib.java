/*
 * Looks up datacenters by id through a VLSI client and builds the vAPI NotFound error for an id
 * that matches none.
 */
package com.vmware.vsphereshim.lib;

import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;

import java.util.Arrays;

public class DatacenterLib {

   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

   /**
    * The stub is probed with getName to check that the datacenter exists. ManagedObjectNotFound
    * turns into a null return, while any other fault propagates to the caller.
    */
   public static Datacenter getDatacenter(Client vlsiClient, String datacenterId) {
      ManagedObjectReference datacenterRef = new ManagedObjectReference("Datacenter", datacenterId, null);
      Datacenter datacenter = vlsiClient.createStub(Datacenter.class, datacenterRef);
      try {
         datacenter.getName();
         return datacenter;
      } catch (ManagedObjectNotFound f) {
      }
      return null;
   }

   /**
    * The id is passed as the message argument, so the error names the missing datacenter.
    */
   public static NotFound createNotFound(String datacenterId) {
      LocalizableMessage msg = messageFactory.getLocalizableMessage(
         "com.vmware.api.vcenter.datacenter.not_found", datacenterId);
      return new NotFound(Arrays.asList(msg), null);
   }
}
