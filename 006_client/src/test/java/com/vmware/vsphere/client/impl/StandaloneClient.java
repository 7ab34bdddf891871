package com.vmware.vsphere.client.impl;

import com.vmware.vcenter.common.util.EhCacheFactoryBean;
import com.vmware.vcenter.common.util.concurrent.BackgroundExecutorService;
import com.vmware.vcenter.configuration.ConfigurationService;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.mgmt.ManagementServer;

/**
 * The client library's standalone beans wired as a caller of the library wires them, against the
 * management-server stand-in started on a free port. The solution user's key and certificate are
 * in a keystore made once per test run with the JDK's keytool.
 */
final class StandaloneClient implements BeforeEachCallback, AfterEachCallback {
   /** A solution user of the stand-in's shipped inventory. */
   static final String OWNER = "api-endpoint";
   static final String ALIAS = "solution-user";

   ManagementServer server;
   final Properties settings = new Properties();
   final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

   /** Starts the stand-in before each test of the class that registers this. */
   @Override
   public void beforeEach(ExtensionContext test) throws Exception {
      server = new ManagementServer(0, null);
      server.start();
      settings.setProperty("ls.url", baseUrl() + "/lookupservice/sdk");
      settings.setProperty("keystore.override", "true");
      settings.setProperty("keystore.type", "PKCS12");
      settings.setProperty("keystore.path", keystore().toString());
      settings.setProperty("keystore.password", "changeit");
      settings.setProperty("certificate.alias", ALIAS);
      settings.setProperty("solution_user.owner_id", OWNER);
   }

   private static Path keystore;

   /** A PKCS12 keystore holding the solution user's key and self-signed certificate. */
   static synchronized Path keystore() throws Exception {
      if (keystore == null) {
         Path file = Files.createTempDirectory("client").resolve("solution-user.p12");
         Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
               "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + OWNER,
               "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(),
               "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
         if (keytool.waitFor() != 0) {
            throw new IllegalStateException(new String(keytool.getInputStream().readAllBytes()));
         }
         file.getParent().toFile().deleteOnExit();
         file.toFile().deleteOnExit();
         keystore = file;
      }
      return keystore;
   }

   String baseUrl() {
      return "http://localhost:" + server.getPort();
   }

   /** Starts the beans with the settings as they are now. */
   AnnotationConfigApplicationContext start() {
      context.registerBean(ConfigurationService.class, () -> new ConfigurationService(settings));
      context.registerBean("vcHttpClientConfiguration", HttpClientConfiguration.class,
            HttpClientConfiguration.Factory::newInstance);
      context.registerBean(BackgroundExecutorService.class, () -> new BackgroundExecutorService("keystore-", 1),
            bd -> bd.setDestroyMethodName("shutdownNow"));
      context.registerBean(VSphereKeyStoreImpl.class, bd -> bd.setInitMethodName("init"));
      context.registerBean(LookupManagerImpl.class);
      context.registerBean("securityTokenCache", EhCacheFactoryBean.class);
      context.registerBean(SecurityTokenManagerImpl.class);
      context.registerBean(SolutionUserStandaloneImpl.class);
      context.refresh();
      return context;
   }

   @Override
   public void afterEach(ExtensionContext test) throws Exception {
      context.close();
      server.stop();
   }
}
