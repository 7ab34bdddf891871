/* Stand-in for the maker's lookup service client library: only what this project calls. */
package com.vmware.vim.lookup.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.lookup.client.tool.util.Version;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Clients of the lookup service: a vmomi stand-in client at the lookup URI, so each call on a stub
 * is one request in its wire format.
 */
public final class LookupUtil {
   private LookupUtil() {
   }

   /** Site affinity and version do not change this client's requests. */
   public static Client createVmomiClient(URI lookupUri, HttpClientConfiguration config,
         boolean useSiteAffinity, Version version) throws URISyntaxException {
      if (lookupUri.getScheme() == null) {
         throw new URISyntaxException(lookupUri.toString(), "Lookup service URI has no scheme");
      }
      return Client.Factory.createClient(lookupUri, null, config);
   }

   /** A stub of the object with the given id, typed by the interface's WSDL name. */
   public static <T extends ManagedObject> T createStub(Client client, Class<T> type, String moId) {
      return client.createStub(type, moId);
   }
}
