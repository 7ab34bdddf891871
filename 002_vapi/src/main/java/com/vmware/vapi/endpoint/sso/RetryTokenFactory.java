package com.vmware.vapi.endpoint.sso;

import com.vmware.vapi.cis.util.RefreshableCache;
import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SamlTokenFactory;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

/**
 * Delegates to actual {@link SamlTokenFactory} and retries with refreshed trusted certificates if
 * verification fails.
 */
public class RetryTokenFactory {
   private static final Logger LOGGER = Logger.get(RetryTokenFactory.class);

   private SamlTokenFactory factory;

   /**
    * Ctor.
    *
    * @param decoratedFactory factory that will be used for token parsing.
    */
   public RetryTokenFactory(final SamlTokenFactory decoratedFactory) {
      this.factory = decoratedFactory;
   }

   /**
    * Parses token. If parsing fails, retries with refreshed trusted certificates.
    *
    * @param tokenXml token.
    * @param certsCache trusted certificates cache; used first to parse token; but it refreshed if
    *       parsing fails.
    * @return parsed token.
    * @throws InvalidTokenException if parsing fails with both old and new trusted certificates.
    */
   public SamlToken parseToken(String tokenXml, RefreshableCache<StsTrustChain> certsCache)
         throws InvalidTokenException {
      try {
         // The trust chain is read from the cache on every call rather than stored.
         return factory.parseToken(tokenXml, certsCache.get().getStsTrustChain());
      } catch (InvalidTokenException ex) {
         LOGGER.debug(ex, "Token validation failed. Retry with new certificates");
         // There is one refresh and one retry only. An InvalidTokenException from the second parse
         // reaches the caller; other exception types are never retried.
         certsCache.refresh();
         return factory.parseToken(tokenXml, certsCache.get().getStsTrustChain());
      }
   }
}
