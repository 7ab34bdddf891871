package com.vmware.vapi.endpoint.vim;

import com.vmware.vim.vmomi.client.Client;

public class VimServiceInstanceContentAccessorFactory {

   /**
    * Creates new VimServiceInstanceContentAccessor.
    *
    * @param client a client whose binding has no session yet.
    * @return new VimServiceInstanceContentAccessor for the client.
    * @throws IllegalStateException if the client's binding already has a session.
    */
   public VimServiceInstanceContentAccessor create(Client client) {
      if (client.getBinding().getSession() != null) {
         throw new IllegalStateException();
      }
      return new VimServiceInstanceContentAccessor(client);
   }

}
