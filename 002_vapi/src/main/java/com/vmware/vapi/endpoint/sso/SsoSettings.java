/*
 * Holds the internal and external STS URLs, the trusted certificate cache and an SSL flag. Both
 * constructors reject a null URL or cache, and the three-argument form sets useSsl to true. No
 * setters exist, so the values are fixed at construction. equals and hashCode compare all four
 * fields, so two settings built from equal inputs are equal.
 */
package com.vmware.vapi.endpoint.sso;

import com.vmware.vapi.cis.util.RefreshableCache;
import com.vmware.vapi.dsig.json.StsTrustChain;

import java.net.URL;
import java.text.MessageFormat;

import org.apache.commons.lang.Validate;

/**
 * Settings for connecting, exchanging tokens,
 * passwords, certificates and other sensitive data.
 *
 */
public class SsoSettings {
   private URL stsUrl;
   private RefreshableCache<StsTrustChain> trustedCertificatesCache;
   private boolean useSsl;
   private URL stsExternalUrl;

   public SsoSettings(URL stsUrl,
         URL stsExternalUrl,
         RefreshableCache<StsTrustChain> trustedCertificates) {
      this(stsUrl, stsExternalUrl, trustedCertificates, true);
   }

   public SsoSettings(URL stsUrl,
         URL stsExternalUrl,
         RefreshableCache<StsTrustChain> trustedCertificatesCache,
         boolean useSsl) {

      // Validate.notNull throws IllegalArgumentException for null, so construction fails before
      // any field is assigned.
      Validate.notNull(stsUrl);
      Validate.notNull(trustedCertificatesCache);
      Validate.notNull(stsExternalUrl);

      this.stsUrl = stsUrl;
      this.stsExternalUrl = stsExternalUrl;
      this.trustedCertificatesCache = trustedCertificatesCache;
      this.useSsl = useSsl;
   }

   public URL getStsUrl() {
      return stsUrl;
   }

   public URL getStsExternalUrl() {
      return stsExternalUrl;
   }

   public RefreshableCache<StsTrustChain> getTrustedCertificatesCache() {
      return this.trustedCertificatesCache;
   }

   @Override
   public String toString() {
      // Only the internal STS URL is shown; the external URL, the certificate cache and the flag
      // are left out of the text.
      return MessageFormat.format("url {0}", stsUrl);
   }

   @Override
   public int hashCode() {
      // The hash combines both URLs, the cache and the flag with multiplier 31. The values 1231
      // and 1237 are the ones Boolean.hashCode gives for true and false.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((stsExternalUrl == null) ? 0 : stsExternalUrl.hashCode());
      result = prime * result + ((stsUrl == null) ? 0 : stsUrl.hashCode());
      result = prime * result + trustedCertificatesCache.hashCode();
      result = prime * result + (useSsl ? 1231 : 1237);
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      final SsoSettings other = (SsoSettings) obj;
      if (stsExternalUrl == null) {
         if (other.stsExternalUrl != null) {
            return false;
         }
      } else if (!stsExternalUrl.equals(other.stsExternalUrl)) {
         return false;
      }
      if (stsUrl == null) {
         if (other.stsUrl != null) {
            return false;
         }
      } else if (!stsUrl.equals(other.stsUrl)) {
         return false;
      }
      // Cache equality is delegated to RefreshableCache.equals, so whether two separately built
      // caches count as equal depends on that class.
      if (trustedCertificatesCache == null) {
         if (other.trustedCertificatesCache != null) {
            return false;
         }
      } else if (!trustedCertificatesCache.equals(other.trustedCertificatesCache)) {
         return false;
      }
      if (useSsl != other.useSsl) {
         return false;
      }
      return true;
   }

   public boolean isUseSsl() {
      return useSsl;
   }

}
