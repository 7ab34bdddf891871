/*
 * Creates vCenter adapters that are already logged in. Each call builds a new VLSI client, wraps
 * it in a service instance accessor and an adapter, and logs in with the given private key and
 * SAML token. Both factories come from the constructor or the setters, and they must be non-null
 * before createAuthenticated is called.
 */
package com.vmware.vsphere.client;

import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;

import java.security.PrivateKey;

public class VimServiceAdapterFactory {
   private VlsiClientFactory vlsiClientFactory;
   private VimServiceInstanceContentAccessorFactory vimAccessorFactory;

   public VimServiceAdapterFactory(
         VlsiClientFactory vlsiClientFactory,
         VimServiceInstanceContentAccessorFactory vimAccessorFactory) {
      this.vlsiClientFactory = vlsiClientFactory;
      this.vimAccessorFactory = vimAccessorFactory;
   }

   public VimServiceAdapter createAuthenticated(SolutionUser solutionUser
         ) throws InvalidLogin {
      return createAuthenticated(solutionUser.getPrivateKey(), solutionUser.getSamlToken());
   }

   public VimServiceAdapter createAuthenticated(PrivateKey pk, SamlToken samlToken) throws InvalidLogin {
      Client client = vlsiClientFactory.createClient();
      // If accessor creation, adapter construction or login throws, created stays false and the
      // finally block shuts the new client down. On success the returned adapter owns the client.
      boolean created = false;
      try {
         VimServiceInstanceContentAccessor vimAccessor = vimAccessorFactory.create(client);
         VimServiceAdapter vimServiceAdapter = new VimServiceAdapter(vimAccessor);
         vimServiceAdapter.login(pk, samlToken);

         created = true;
         return vimServiceAdapter;
      } finally {
         if (!created) {
            client.shutdown();
         }
      }
   }

   public void setVlsiClientFactory(VlsiClientFactory vlsiClientFactory) {
      this.vlsiClientFactory = vlsiClientFactory;
   }

   public void setVimAccessorFactory(
         VimServiceInstanceContentAccessorFactory vimAccessorFactory) {
      this.vimAccessorFactory = vimAccessorFactory;
   }
}
