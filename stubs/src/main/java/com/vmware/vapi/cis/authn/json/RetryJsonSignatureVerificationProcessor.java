/* Stand-in for the maker's API runtime (JSON-RPC protocol): only what this project calls. */
package com.vmware.vapi.cis.authn.json;

import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vapi.internal.protocol.common.json.JsonRpc;
import com.vmware.vapi.protocol.RequestProcessor;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SamlTokenFactory;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Checks the SAML token of a JSON-RPC request against the token service's trust chain, reading
 * the chain again and checking once more when the first check fails; a holder-of-key request
 * must also be signed with the key of the token's confirmation certificate. The outcome goes
 * into the security context's {@code security_processor_metadata}: {@code saml_token} with the
 * checked token, or {@code saml_error} with why it was refused. Requests of other schemes pass
 * unchanged.
 */
public class RetryJsonSignatureVerificationProcessor implements RequestProcessor {

   private static final String SCHEME = "authn_scheme_id";
   private static final String SAML_BEARER = "com.vmware.vapi.std.security.saml_bearer_token";
   private static final String SAML_HOK = "com.vmware.vapi.std.security.saml_hok_token";

   private final Supplier<StsTrustChain> trustChain;
   private final SamlTokenFactory tokenFactory = new SamlTokenFactory();

   /**
    * @param clockToleranceSec accepted clock difference; the token factory applies its own
    */
   public RetryJsonSignatureVerificationProcessor(Supplier<StsTrustChain> trustChain,
                                                  int clockToleranceSec) {
      this.trustChain = trustChain;
   }

   @Override
   public void process(byte[] request, Map<String, Object> securityContext) {
      Object scheme = securityContext.get(SCHEME);
      if (!SAML_BEARER.equals(scheme) && !SAML_HOK.equals(scheme)) {
         return;
      }
      Map<String, Object> metadata = new HashMap<>();
      securityContext.put("security_processor_metadata", metadata);
      Object tokenXml = securityContext.get("samlToken");
      if (!(tokenXml instanceof String)) {
         metadata.put("saml_error", "The request carries no SAML token");
         return;
      }
      SamlToken token;
      try {
         token = parse((String) tokenXml);
      } catch (InvalidTokenException e) {
         metadata.put("saml_error", e);
         return;
      }
      if (SAML_HOK.equals(scheme) && (token.getConfirmationCertificate() == null
            || !JsonRpc.verifySignature(request, token.getConfirmationCertificate()))) {
         metadata.put("saml_error", "The request is not signed with the token's key");
         return;
      }
      metadata.put("saml_token", token);
   }

   private SamlToken parse(String tokenXml) throws InvalidTokenException {
      try {
         return tokenFactory.parseToken(tokenXml, trustChain.get().getStsTrustChain());
      } catch (InvalidTokenException e) {
         return tokenFactory.parseToken(tokenXml, trustChain.get().getStsTrustChain());
      }
   }
}
