/* Stand-in for the maker's certificate-store (VECS) key store provider: the provider of the type "VKS". */
package com.vmware.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Serves the key store type "VKS". The certificate store of this machine is a folder, named by the
 * system property {@value #STORE_DIR}: the store {@code <name>} is the PKCS12 file
 * {@code <name>.p12} there, with the store password {@code changeit} (the README's keytool commands
 * make them). A store that is not there does not load. The certificate store keeps no key
 * passwords, so a key is read with the file's password whatever password the caller gives.
 * Installed as a Java runtime installs a provider: {@code security.provider.N} in the security
 * properties file {@code vecs.java.security}, given with {@code -Djava.security.properties}.
 */
public class VecsProvider extends Provider {
   private static final long serialVersionUID = 1L;

   public static final String STORE_DIR = "standin.vecs.dir";
   private static final char[] STORE_PASSWORD = "changeit".toCharArray();

   public VecsProvider() {
      super("VECS", "1.0", "Key stores of the certificate store (VKS)");
      put("KeyStore.VKS", Store.class.getName());
   }

   /** One named store, read only: the reads go to the JDK's PKCS12 key store of its file. */
   public static class Store extends KeyStoreSpi {
      private KeyStore file;

      private interface Read<T> {
         T from(KeyStore file) throws KeyStoreException;
      }

      /** These do not fail: every runtime has PKCS12, and KeyStore reads loaded stores only. */
      private <T> T read(Read<T> read) {
         try {
            return read.from(file);
         } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
         }
      }

      @Override
      public void engineLoad(KeyStore.LoadStoreParameter param)
            throws IOException, NoSuchAlgorithmException, CertificateException {
         String dir = System.getProperty(STORE_DIR);
         if (dir == null) {
            throw new IOException("No certificate store folder: -D" + STORE_DIR + " is not set");
         }
         KeyStore store = read(f -> KeyStore.getInstance("PKCS12"));
         String name = ((VecsLoadStoreParameter) param).getStoreName();
         try (InputStream in = Files.newInputStream(Paths.get(dir, name + ".p12"))) {
            store.load(in, STORE_PASSWORD);
         }
         file = store;
      }

      @Override
      public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
         KeyStore.PasswordProtection password = new KeyStore.PasswordProtection(STORE_PASSWORD);
         return file.getEntry(alias, file.isKeyEntry(alias) ? password : null);
      }

      @Override
      public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
         try {
            return file.getKey(alias, STORE_PASSWORD);
         } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
         }
      }

      @Override
      public Certificate engineGetCertificate(String alias) {
         return read(f -> f.getCertificate(alias));
      }

      @Override
      public Certificate[] engineGetCertificateChain(String alias) {
         return read(f -> f.getCertificateChain(alias));
      }

      @Override
      public Enumeration<String> engineAliases() {
         return read(KeyStore::aliases);
      }

      @Override
      public boolean engineContainsAlias(String alias) {
         return read(f -> f.containsAlias(alias));
      }

      @Override
      public int engineSize() {
         return read(KeyStore::size);
      }

      @Override
      public boolean engineIsKeyEntry(String alias) {
         return read(f -> f.isKeyEntry(alias));
      }

      @Override
      public boolean engineIsCertificateEntry(String alias) {
         return read(f -> f.isCertificateEntry(alias));
      }

      @Override
      public void engineLoad(InputStream stream, char[] password) {
         throw new UnsupportedOperationException("A VKS store is loaded by its name");
      }

      @Override
      public Date engineGetCreationDate(String alias) {
         throw new UnsupportedOperationException();
      }

      @Override
      public String engineGetCertificateAlias(Certificate cert) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void engineSetCertificateEntry(String alias, Certificate cert) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void engineDeleteEntry(String alias) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void engineStore(OutputStream stream, char[] password) {
         throw new UnsupportedOperationException();
      }
   }
}
