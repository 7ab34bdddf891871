/* Stand-in for the maker's SSO admin client library: only what this project calls. */
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.sso.client.impl.SsoConnections;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.impl.ClientImpl;
import com.vmware.vim.vmomi.client.impl.StubCall;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A client of the SSO admin service. Its calls use the vmomi stand-in's wire format (see
 * {@link StubCall}): {@code getIssuersCertificates} is type "SsoAdminServerConfigurator", id
 * "ServerConfigurator", no arguments, answered with a collection of X509Certificate.
 */
public class AdminClient {
   private final ClientImpl client;

   public AdminClient(URI adminUri, KeyStore trustStore) {
      HttpClientConfiguration config = HttpClientConfiguration.Factory.newInstance();
      config.getHttpConfiguration().setTrustStore(trustStore);
      this.client = new ClientImpl(adminUri, config);
   }

   public ServerConfigurator getServerConfigurator() {
      return new ServerConfigurator();
   }

   public void dispose() {
      client.shutdown();
   }

   /** The SSO server's configuration: here, the certificates its STS signs tokens with. */
   public class ServerConfigurator {
      @SuppressWarnings("unchecked")
      public Set<X509Certificate> getIssuersCertificates() {
         StubCall call = new StubCall();
         call.type = "SsoAdminServerConfigurator";
         call.id = "ServerConfigurator";
         call.method = "getIssuersCertificates";
         call.args = new Object[0];
         try {
            return new LinkedHashSet<>((Collection<X509Certificate>) SsoConnections.send(client, call));
         } catch (SsoException e) {
            throw new ServerCommunicationException(e.getMessage(), e);
         }
      }
   }
}
