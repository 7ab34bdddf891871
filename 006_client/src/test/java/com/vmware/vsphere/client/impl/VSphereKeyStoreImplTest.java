/*
 * Covers two ways the keystore bean finds its store. With the override on, keystore.path names a
 * file that does not exist yet. Lookups then give nothing, and once the file is copied in, a retry
 * on the BackgroundExecutorService loads it. Without the override, the bean reads from the
 * directory given by the VecsProvider.STORE_DIR system property. There, the entry's store is a
 * file named after the alias and the trusted roots are a file named VECS_TRUSTED_ROOTS.
 */
package com.vmware.vsphere.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.provider.VecsProvider;
import com.vmware.vcenter.common.util.concurrent.BackgroundExecutorService;
import com.vmware.vsphere.client.VSphereKeyStore;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationContext;

/** A file keystore, loaded in the background once it is there; the named stores of the certificate store. */
public class VSphereKeyStoreImplTest {
   @RegisterExtension
   final StandaloneClient client = new StandaloneClient();

   /**
    * JUnit creates a fresh directory for each test and deletes it afterwards.
    */
   @TempDir
   Path dir;

   @Test
   public void aMissingKeystoreIsLoadedInTheBackgroundOnceItIsThere() throws Exception {
      // Taken before the setting is changed, so the generated keystore can be copied in later.
      Path shipped = Paths.get(client.settings.getProperty("keystore.path"));
      Path file = dir.resolve("solution-user.p12");
      // Must happen before start(), which reads the settings. The file does not exist yet, so
      // loading at startup cannot succeed.
      client.settings.setProperty("keystore.path", file.toString());
      ApplicationContext context = client.start();
      BackgroundExecutorService executor = context.getBean(BackgroundExecutorService.class);
      // With this policy a cancelled retry leaves the queue at once, so an empty queue below means
      // the retry finished and cancelled itself.
      executor.setRemoveOnCancelPolicy(true);
      VSphereKeyStore keyStore = context.getBean(VSphereKeyStore.class);

      // With no file yet, an entry lookup gives null, while asking for trust certificates throws.
      assertNull(keyStore.getKeyStoreEntry(StandaloneClient.ALIAS));
      assertThrows(IllegalStateException.class, keyStore::getTrustCertificates);

      Files.copy(shipped, file);
      // the retry that loads it cancels itself: no call of ours loaded it
      long deadline = System.currentTimeMillis() + 10_000;
      // Polls every 100 ms for at most ten seconds, then falls through to the assertion, which
      // fails if the queue still holds a task.
      while (!executor.getQueue().isEmpty() && System.currentTimeMillis() < deadline) {
         Thread.sleep(100);
      }
      assertEquals(0, executor.getQueue().size());
      KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getKeyStoreEntry(StandaloneClient.ALIAS);
      X509Certificate cert = (X509Certificate) entry.getCertificate();
      assertEquals("CN=" + StandaloneClient.OWNER, cert.getSubjectX500Principal().getName());
      // The self-signed certificate is also the keystore's first trust certificate.
      assertEquals(cert, keyStore.getTrustCertificates()[0]);
   }

   @Test
   public void withoutTheOverrideTheNamedStoreAndTrustedRootsLoad() throws Exception {
      Path shipped = Paths.get(client.settings.getProperty("keystore.path"));
      Files.copy(shipped, dir.resolve(StandaloneClient.ALIAS + ".p12"));
      KeyStore roots = KeyStore.getInstance("PKCS12");
      roots.load(null, null);
      // The roots store holds only the self-signed certificate, under the name root, so the first
      // trust certificate must equal the entry's certificate.
      roots.setCertificateEntry("root",
            KeyStore.getInstance(shipped.toFile(), "changeit".toCharArray()).getCertificate(StandaloneClient.ALIAS));
      try (OutputStream out = Files.newOutputStream(dir.resolve(VSphereKeyStore.VECS_TRUSTED_ROOTS + ".p12"))) {
         roots.store(out, "changeit".toCharArray());
      }
      // Set before start() so the keystore bean reads the named stores from the temporary
      // directory.
      System.setProperty(VecsProvider.STORE_DIR, dir.toString());
      // Without keystore.override the bean ignores keystore.path and takes the named-store path.
      client.settings.remove("keystore.override");
      VSphereKeyStore keyStore = client.start().getBean(VSphereKeyStore.class);

      KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getKeyStoreEntry(StandaloneClient.ALIAS);
      assertEquals(entry.getCertificate(), keyStore.getTrustCertificates()[0]);
   }
}
