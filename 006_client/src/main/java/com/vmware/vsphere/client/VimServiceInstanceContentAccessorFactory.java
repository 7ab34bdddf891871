/*
 * Creates accessors only for clients that have no session yet, and throws IllegalStateException
 * when the client's binding already holds one.
 */
package com.vmware.vsphere.client;

import com.vmware.vim.vmomi.client.Client;

public class VimServiceInstanceContentAccessorFactory {
   public VimServiceInstanceContentAccessor create(Client client) {
      if (client.getBinding().getSession() != null) {
         throw new IllegalStateException();
      }
      return new VimServiceInstanceContentAccessor(client);
   }
}
