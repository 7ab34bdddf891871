/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.impl.ClientImpl;

import java.net.URI;

/**
 * A client of one management-API server: its stubs send each call as one HTTP request to the
 * client's URI (see {@link com.vmware.vim.vmomi.client.impl.StubCall}).
 */
public interface Client {
   <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref);

   /** A stub of the object with this id, its type being the interface's WSDL name. */
   <T extends ManagedObject> T createStub(Class<T> type, String moId);

   ProtocolBinding getBinding();

   void shutdown();

   public static class Factory {
      public static Client createClient(URI uri, Class<?> version, ClientConfiguration config) {
         return new ClientImpl(uri, config);
      }
   }
}
