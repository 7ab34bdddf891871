/*
 * Checks the token manager that StandaloneClient wires. It serves a holder-of-key token for the
 * solution user from its keystore entry, and returns the same cached instance on repeat requests.
 * It acquires and caches a fresh token when the caller asks for more remaining lifetime than the
 * cached one has. It refuses a private key that does not belong to the certificate. Each test
 * builds its own Spring context through the extension, and the extension starts the
 * ManagementServer before the test and stops it afterwards.
 */
package com.vmware.vsphere.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vsphere.client.SecurityTokenManager;
import com.vmware.vsphere.client.VSphereKeyStore;
import com.vmware.vsphere.client.exceptions.TokenProviderException;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.context.ApplicationContext;

/** Holder-of-key tokens of the solution user from the stand-in STS, kept in the token cache. */
public class SecurityTokenManagerImplTest {
   /**
    * JUnit calls the extension's beforeEach and afterEach around every test, so each test gets a
    * new server, new settings and a new context.
    */
   @RegisterExtension
   final StandaloneClient client = new StandaloneClient();

   @Test
   public void aTokenIsServedFromTheCacheWhileItLastsLongEnough() throws Exception {
      ApplicationContext context = client.start();
      // The cast holds because the keystore was generated with a key pair under this alias, so the
      // entry is a private-key entry.
      KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) context.getBean(VSphereKeyStore.class)
            .getKeyStoreEntry(StandaloneClient.ALIAS);
      X509Certificate cert = (X509Certificate) key.getCertificate();
      SecurityTokenManager tokens = context.getBean(SecurityTokenManager.class);

      // Taken before the request, so the lifetime computed below is measured from a moment no
      // later than issue.
      long before = System.currentTimeMillis();
      SamlToken token = tokens.getToken(StandaloneClient.OWNER, cert, key.getPrivateKey());
      assertEquals(StandaloneClient.OWNER, token.getSubject().getName());
      assertEquals(cert, token.getConfirmationCertificate());
      // Example: a token that expires 7200 s after issue gives at most 7200 here, and the
      // ten-second window absorbs the round trip and the truncation of the integer division.
      long lifetimeSec = (token.getExpirationTime().getTime() - before) / 1000;
      assertTrue(lifetimeSec > 7190 && lifetimeSec <= 7200, "lifetime " + lifetimeSec);

      // The overload without a lifetime argument finds the cached token acceptable, so assertSame
      // proves it came from the cache rather than from a new request.
      assertSame(token, tokens.getToken(StandaloneClient.OWNER, cert, key.getPrivateKey()));
      // a two-hour token has less than two hours left: a new one is acquired and cached
      SamlToken renewed = tokens.getToken(StandaloneClient.OWNER, cert, key.getPrivateKey(), 7200);
      assertNotSame(token, renewed);
      // The renewed token replaced the first one in the cache, so a plain request now returns the
      // new instance.
      assertSame(renewed, tokens.getToken(StandaloneClient.OWNER, cert, key.getPrivateKey()));
   }

   @Test
   public void aKeyThatIsNotTheCertificatesIsRejected() throws Exception {
      ApplicationContext context = client.start();
      X509Certificate cert = (X509Certificate) ((KeyStore.PrivateKeyEntry) context.getBean(VSphereKeyStore.class)
            .getKeyStoreEntry(StandaloneClient.ALIAS)).getCertificate();
      // A fresh 2048-bit RSA key that has nothing to do with the keystore's certificate.
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      PrivateKey otherKey = generator.generateKeyPair().getPrivate();

      TokenProviderException e = assertThrows(TokenProviderException.class,
            () -> context.getBean(SecurityTokenManager.class).getToken(StandaloneClient.OWNER, cert, otherKey));
      // The manager wraps the failure in its own exception, and the cause shows that the token
      // request was rejected rather than failing for some other reason.
      assertInstanceOf(TokenRequestRejectedException.class, e.getCause());
   }
}
