package com.vmware.vapi.endpoint.sso;

import com.vmware.vapi.cis.util.RefreshableCache;
import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.AuthException;
import com.vmware.vim.sso.http.AuthVerifier;
import com.vmware.vim.sso.http.Request;
import com.vmware.vim.sso.http.impl.AuthVerifierImpl;

import java.io.IOException;
import java.util.function.Function;

/**
 * Delegates to actual {@link AuthVerifier} and retries with refreshed trusted certificates if
 * verification fails.
 */
public class RetryAuthVerifier implements AuthVerifier {
   private static final Logger LOGGER = Logger.get(RetryAuthVerifier.class);

   private final RefreshableCache<StsTrustChain> certsCache;
   private final int clockToleranceSec;
   private final int maxRequestAgeSec;
   private Function<StsTrustChain, AuthVerifier> createVerifierFunc;
   private AuthVerifier verifier;

   /**
    * Ctor.
    *
    * @param certsCache used to verify request (pull)
    * @param clockToleranceSec delta considered when evaluating start and expiration times.
    * @param maxRequestAgeSec defines how old signed requests are still accepted. Should be higher
    *       than token expiration time because stale requests with expired signature should not be
    *       accepted. On the other hand, if too high, it requires that multiple nonces should be
    *       stored in order to handle replays effectively.
    */
   public RetryAuthVerifier(RefreshableCache<StsTrustChain> certsCache,
         int clockToleranceSec,
         int maxRequestAgeSec) {
      this.clockToleranceSec = clockToleranceSec;
      this.maxRequestAgeSec = maxRequestAgeSec;
      this.certsCache = certsCache;

      // The verifier is built eagerly, so certsCache.get() runs during construction.
      initVerifier(this::newVerifier);
   }

   /**
    * This constructor lets a custom factory replace how AuthVerifierImpl instances are created;
    * the retry path uses the same factory.
    */
   RetryAuthVerifier(RefreshableCache<StsTrustChain> certsCache,
         int clockToleranceSec,
         int maxRequestAgeSec,
         Function<StsTrustChain, AuthVerifier> createVerifierFunc) {
      this.clockToleranceSec = clockToleranceSec;
      this.maxRequestAgeSec = maxRequestAgeSec;
      this.certsCache = certsCache;

      initVerifier(createVerifierFunc);
   }

   private void initVerifier(Function<StsTrustChain, AuthVerifier> createVerifierFunc) {
      this.createVerifierFunc = createVerifierFunc;

      verifier = createVerifierFunc.apply(certsCache.get());
   }

   @Override
   public SamlToken verifyToken(Request req, String[] tokenTxt) throws IOException {
      try {
         // Only AuthException triggers a retry. An IOException propagates directly.
         return verifier.verifyToken(req, tokenTxt);
      } catch (AuthException e) {
         LOGGER.debug(e, "Authentication error. Retry with new certificates.");
         return retry(req, tokenTxt);
      }
   }

   private SamlToken retry(Request req, String[] tokenTxt) throws IOException {
      // The cache is refreshed before the verifier is rebuilt, so the new verifier sees current
      // certificates. There is exactly one retry; a second AuthException propagates. The rebuilt
      // verifier replaces the old one for later calls.
      certsCache.refresh();

      verifier = createVerifierFunc.apply(certsCache.get());
      return verifier.verifyToken(req, tokenTxt);
   }

   private AuthVerifier newVerifier(StsTrustChain trustChain) {
      // The tolerance and maximum request age are passed through unchanged, in seconds.
      return new AuthVerifierImpl(trustChain.getStsTrustChain(), clockToleranceSec,
            maxRequestAgeSec);
   }

}
