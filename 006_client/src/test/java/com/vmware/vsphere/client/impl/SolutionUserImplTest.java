/*
 * Builds the solution user the way the endpoint does. The keystore file's key and certificate and
 * an empty truststore go into EndpointInstanceSettings. A token is taken once from
 * LocalStsConfigurator, pointed at the STS URL of the server the extension started. Settings and
 * token are registered in a hand-made Spring context under fixed bean names. SolutionUserImpl is
 * then created from those beans, and the test checks that it hands back the very same objects.
 */
package com.vmware.vsphere.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.vmware.vapi.cis.util.RefreshableCache;
import com.vmware.vapi.endpoint.cis.LocalStsConfigurator;
import com.vmware.vapi.endpoint.props.EndpointInstanceSettings;
import com.vmware.vapi.endpoint.sso.SsoSettings;
import com.vmware.vapi.endpoint.sso.context.SsoUtil;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.client.SolutionUser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The solution user inside the endpoint: the endpoint's instance settings and the token its STS
 * configurator got from the stand-in STS, in the beans the endpoint names.
 */
public class SolutionUserImplTest {
   @RegisterExtension
   final StandaloneClient client = new StandaloneClient();
   /**
    * Created by the test itself, apart from the extension's context, so it needs its own close. It
    * stays null if the test fails before creating it.
    */
   private AnnotationConfigApplicationContext context;

   @AfterEach
   public void stop() {
      if (context != null) {
         context.close();
      }
   }

   @Test
   public void readsTheEndpointsSettingsAndToken() throws Exception {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      // The file the extension generates once per JVM. The password and alias are the same ones
      // the extension puts into its settings.
      try (InputStream in = new FileInputStream(StandaloneClient.keystore().toFile())) {
         keyStore.load(in, "changeit".toCharArray());
      }
      EndpointInstanceSettings settings = new EndpointInstanceSettings();
      settings.setSolutionUserName(StandaloneClient.OWNER);
      settings.setPrivateKey((PrivateKey) keyStore.getKey(StandaloneClient.ALIAS, "changeit".toCharArray()));
      settings.setCertificate((X509Certificate) keyStore.getCertificate(StandaloneClient.ALIAS));
      KeyStore trustStore = KeyStore.getInstance("PKCS12");
      // load(null, null) initialises an empty store, and KeyStore needs that before any use. No
      // trusted entries are added.
      trustStore.load(null, null);
      settings.setTrustStore(trustStore);
      // The same STS URL is given to SsoSettings for both of its URL arguments.
      URL sts = new URL(client.baseUrl() + "/sts/STSService");
      // The configurator gets one SsoSettings whose RefreshableCache loader returns null. Its
      // token is read once here and shared below, so the assertSame checks compare the exact
      // instance.
      SamlToken token = new LocalStsConfigurator(600, 3600, settings, new SsoUtil())
            .configure(Collections.singleton(new SsoSettings(sts, sts, new RefreshableCache<>(() -> null, 0), false)))
            .getToken();
      context = new AnnotationConfigApplicationContext();
      // Suppliers return the prepared objects themselves, so the beans are identical to the
      // settings and token the assertions compare against.
      context.registerBean("endpointInstanceSettings", EndpointInstanceSettings.class, () -> settings);
      // The raw AtomicReference class is the bean type, because a class literal cannot carry the
      // generic argument.
      context.registerBean("samlTokenHolder", AtomicReference.class, () -> new AtomicReference<>(token));
      context.registerBean(SolutionUserImpl.class);
      // refresh creates SolutionUserImpl with the two registered beans available to it. Without
      // that call, getBean would fail.
      context.refresh();
      SolutionUser user = context.getBean(SolutionUser.class);

      assertEquals(StandaloneClient.OWNER, user.getOwnerId());
      assertSame(settings.getCertificate(), user.getCertificate());
      assertSame(settings.getPrivateKey(), user.getPrivateKey());
      assertSame(token, user.getSamlToken());
      assertEquals(StandaloneClient.OWNER, user.getSamlToken().getSubject().getName());
      // The token is bound to the certificate in the settings, which shows it was issued for this
      // key pair.
      assertEquals(user.getCertificate(), user.getSamlToken().getConfirmationCertificate());
   }
}
