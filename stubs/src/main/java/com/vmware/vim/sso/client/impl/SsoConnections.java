/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client.impl;

import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.vmomi.client.exception.ClientException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.impl.ClientImpl;
import com.vmware.vim.vmomi.client.impl.StubCall;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/** Sends the SSO clients' calls through the vmomi stand-in's transport. */
public final class SsoConnections {
   private SsoConnections() {
   }

   /** A client configuration trusting the given certificates on https (none: the JVM default). */
   public static HttpClientConfiguration clientConfiguration(X509Certificate[] trusted) {
      HttpClientConfiguration config = HttpClientConfiguration.Factory.newInstance();
      if (trusted != null && trusted.length > 0) {
         try {
            KeyStore trustStore = KeyStore.getInstance("JKS");
            trustStore.load(null, null);
            for (int i = 0; i < trusted.length; i++) {
               trustStore.setCertificateEntry("trusted-" + i, trusted[i]);
            }
            config.getHttpConfiguration().setTrustStore(trustStore);
         } catch (Exception e) {
            throw new IllegalArgumentException("Bad trusted certificates", e);
         }
      }
      return config;
   }

   /**
    * Sends the call; the server's SSO faults are thrown as they are, transport failures become
    * ServerCommunicationException.
    */
   public static Object send(ClientImpl client, StubCall call) throws SsoException {
      try {
         return client.send(call);
      } catch (SsoException e) {
         throw e;
      } catch (ClientException e) {
         throw new ServerCommunicationException(e.getMessage(), e);
      } catch (RuntimeException | Error e) {
         throw e;
      } catch (Throwable t) {
         throw new ServerCommunicationException(t.toString(), t);
      }
   }
}
