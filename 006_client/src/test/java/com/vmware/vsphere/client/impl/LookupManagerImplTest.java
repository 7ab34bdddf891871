/*
 * Starts the client context from the StandaloneClient extension and checks what its LookupManager
 * finds. It expects the STS address and an SSO client trusting one issuer, a
 * ServiceNotFoundException for an unregistered type, and a LookupException when no lookup address
 * is set.
 */
package com.vmware.vsphere.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.cis.sso.client.SsoClient;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;
import com.vmware.vsphere.client.LookupManager;
import com.vmware.vsphere.client.exceptions.LookupException;
import com.vmware.vsphere.client.exceptions.ServiceNotFoundException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The SSO endpoints found through the stand-in's lookup service. */
public class LookupManagerImplTest {
   @RegisterExtension
   final StandaloneClient client = new StandaloneClient();

   @Test
   public void findsTheStsAndBuildsTheSsoClient() throws Exception {
      LookupManager lookup = client.start().getBean(LookupManager.class);

      assertEquals(client.baseUrl() + "/sts/STSService", lookup.getSsoUrl().toString());
      SsoClient sso = lookup.getSsoClient();
      // Reads, through the admin client's server configurator, the certificates the SSO client
      // accepts as token issuers.
      Set<X509Certificate> issuers = sso.createAdminClient().getServerConfigurator().getIssuersCertificates();
      assertEquals(1, issuers.size());
      assertEquals("CN=localhost,OU=Stand-in STS", issuers.iterator().next().getSubjectX500Principal().getName());
   }

   @Test
   public void anUnknownServiceTypeIsNotFound() throws Exception {
      LookupManagerImpl lookup = client.start().getBean(LookupManagerImpl.class);
      // getServiceInfoInt is reached through reflection; Method.invoke wraps whatever it throws in
      // InvocationTargetException, so the test checks the exact class of the cause.
      Method find = LookupManagerImpl.class.getDeclaredMethod("getServiceInfoInt", ServiceType.class);
      find.setAccessible(true);

      InvocationTargetException e = assertThrows(InvocationTargetException.class,
            () -> find.invoke(lookup, new ServiceType("com.vmware.cis", "no-such-service")));
      assertEquals(ServiceNotFoundException.class, e.getCause().getClass());
   }

   @Test
   public void withoutALookupAddressTheLookupFails() throws Exception {
      // The setting is removed before start is called; with no ls.url, getSsoUrl is expected to
      // throw LookupException.
      client.settings.remove("ls.url");
      LookupManager lookup = client.start().getBean(LookupManager.class);

      assertThrows(LookupException.class, lookup::getSsoUrl);
   }
}
