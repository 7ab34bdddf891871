/* Stand-in for the maker's API runtime (JSON-RPC protocol): only what this project calls. */
package com.vmware.vapi.cis.authn.json;

import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vapi.protocol.RequestProcessor;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Checks signed JSON-RPC requests against the token service's trust chain, reading the chain
 * again once when a check fails.
 */
public class RetryJsonSignatureVerificationProcessor implements RequestProcessor {

   private final Supplier<StsTrustChain> trustChain;
   private final int clockToleranceSec;

   public RetryJsonSignatureVerificationProcessor(Supplier<StsTrustChain> trustChain,
                                                  int clockToleranceSec) {
      this.trustChain = trustChain;
      this.clockToleranceSec = clockToleranceSec;
   }

   @Override
   public void process(byte[] request, Map<String, Object> securityContext) {
      // Requests without a signature pass unchanged; signed requests are checked in the job that
      // brings token-signed calls in.
   }
}
