/*
 * Builds the refreshable cache of trusted STS root certificates and registers it in a Spring
 * context as the singleton "trustedCertificatesCache". buildInitial always creates a new cache.
 * rebuild reuses the active context's cache and reports NONE when the SSO admin URI and the
 * refresh timeout are unchanged; otherwise it creates a new cache and reports CHANGED. The cache
 * is filled through a supplier that downloads root certificates from the admin URI. The context
 * must provide the beans "propertiesHelper", "certificateUtil" and "endpointInstanceSettings".
 */
package com.vmware.vapi.endpoint.sso;

import com.vmware.vapi.cis.util.RefreshableCache;
import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vapi.endpoint.config.CertificateUtil;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.props.EndpointInstanceSettings;
import com.vmware.vapi.state.StateBuilder;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.function.Supplier;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.GenericApplicationContext;

public class TrustedCertificatesCacheBuilder implements StateBuilder {
   @Override
   public void buildInitial(GenericApplicationContext context) throws Exception {
      RefreshableCache<StsTrustChain> certificatesCache = createCertificatesCache(context);
      publish(context, certificatesCache);
   }

   @Override
   public RebuildResult rebuild(BeanFactory active,
         GenericApplicationContext stateBeansContext) throws Exception {
      // Reusing the cache keeps the certificates already downloaded and avoids a new download when
      // nothing that affects them has changed.
      boolean useCached = calculateUseCached(active, stateBeansContext);
      if(useCached) {
         @SuppressWarnings("unchecked")
         RefreshableCache<StsTrustChain> oldBean =
               active.getBean("trustedCertificatesCache", RefreshableCache.class);
         // The existing instance is registered in the new state context, so the old and new
         // contexts share one cache object.
         publish(stateBeansContext, oldBean);
         return RebuildResult.NONE;
      } else {
         RefreshableCache<StsTrustChain> newBean = createCertificatesCache(stateBeansContext);
         publish(stateBeansContext, newBean);
         return RebuildResult.CHANGED;
      }
   }

   private void publish(GenericApplicationContext context,
         RefreshableCache<StsTrustChain> certificatesCache) {
      // Spring's registerSingleton rejects a name that is already registered, so each context is
      // published to once.
      context.getBeanFactory().registerSingleton("trustedCertificatesCache", certificatesCache);
   }

   private RefreshableCache<StsTrustChain> createCertificatesCache(
         GenericApplicationContext context) throws ConfigurationException {
      PropertiesConfigurationHelper props = getPropertiesHelper(context);
      CertificateUtil util = getCertificateUtil(context);
      EndpointInstanceSettings epSettings = getEpSettings(context);

      Supplier<StsTrustChain> certsSupplier = createCertsSupplier(props, util,
            epSettings);
      // The configured timeout is passed to RefreshableCache as its refresh delay.
      long refreshDelay = props.getCertificatesRefreshTimeoutMs();
      RefreshableCache<StsTrustChain> cache = new RefreshableCache<>(certsSupplier, refreshDelay);
      return cache;
   }

   private Supplier<StsTrustChain> createCertsSupplier(PropertiesConfigurationHelper props,
         CertificateUtil util, EndpointInstanceSettings epSettings)
         throws ConfigurationException {
      // The admin URI is read once, when the supplier is created. A rebuild with a different URI
      // therefore produces a new cache instead of changing this one.
      URI adminUri = props.getSsoAdminUri();

      // Each call to the supplier creates a new StsTrustChain whose instance initializer downloads
      // the certificates at once. A download therefore happens on every call, and a download
      // failure comes out of the supplier call itself.
      return () -> {
         return new StsTrustChain() {
            X509Certificate[] certificates;

            {
               KeyStore store = null;
               // The endpoint's trust store is used only for a local setup; otherwise null is
               // passed as the store.
               if(props.isLocal()) {
                  store = epSettings.getTrustStore();
               }
               certificates = util.downloadTrustedRootCertificates(adminUri, store);
            }

            @Override
            public X509Certificate[] getStsTrustChain() {
               return certificates;
            }
         };
      };
   }

   @Override
   public String name() {
      return "trusted-certificates-cache-builder";
   }

   private boolean calculateUseCached(BeanFactory active, BeanFactory stateBeansFactory)
         throws ConfigurationException {
      // Without both beans in the active context there is nothing to compare or reuse, so a new
      // cache is built.
      if(!active.containsBean("trustedCertificatesCache")) {
         return false;
      }
      if(!active.containsBean("propertiesHelper")) {
         return false;
      }
      PropertiesConfigurationHelper oldProps = getPropertiesHelper(active);
      PropertiesConfigurationHelper newProps = getPropertiesHelper(stateBeansFactory);
      // Both values must match. For example, the same URI with the timeout changed from 60000 to
      // 30000 ms gives false, and a new cache is built.
      return oldProps.getSsoAdminUri().equals(newProps.getSsoAdminUri())
            && oldProps.getCertificatesRefreshTimeoutMs() == newProps.getCertificatesRefreshTimeoutMs();
   }

   private PropertiesConfigurationHelper getPropertiesHelper(BeanFactory beans) {
      return beans.getBean("propertiesHelper", PropertiesConfigurationHelper.class);
   }

   private CertificateUtil getCertificateUtil(BeanFactory beans) {
      return beans.getBean("certificateUtil", CertificateUtil.class);
   }

   private EndpointInstanceSettings getEpSettings(BeanFactory beans) {
      return beans.getBean("endpointInstanceSettings", EndpointInstanceSettings.class);
   }
}
