package com.vmware.vapi.endpoint.vim;

import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ClientConfiguration;

import java.net.URI;

/**
 * A factory wrapper that can create VLSI client based on some specified configuration.
 * This is a utility class to prevent the user from depending on the guts of the VLSI library.
 */
public class VlsiClientFactory {
   private final ClientConfiguration config;
   private final URI uri;

   /**
    * Constructor.
    * @param config - a ClientConfiguration object.
    * @param uri - the URI of the VLSI endpoint.
    */
   public VlsiClientFactory(ClientConfiguration config, URI uri) {
      this.config = config;
      this.uri = uri;
   }

   /**
    * Creates a VLSI client.
    * @param version - version of the endpoint. These may be found in the various "versions" classes in the VLSI jars.
    * @return the newly created client.
    */
   public Client createClient(Class<?> version) {
      return Client.Factory.createClient(uri, version, config);
   }

   /**
    * @return the client configuration.
    */
   ClientConfiguration getConfig() {
      return config;
   }
}
