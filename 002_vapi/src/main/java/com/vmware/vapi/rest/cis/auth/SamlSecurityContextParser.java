package com.vmware.vapi.rest.cis.auth;

import com.vmware.vapi.cis.authn.SamlTokenSecurityContext;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.endpoint.cis.auth.RestAuthVerifier;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.rest.security.SecurityContextParser;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.AuthException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * This class introduces the relation between the rest runtime security processor
 * and the rest auth verifier. In particular, it will extract the authn_scheme_id
 * and the saml token in the security context, so that the security processor
 * will use them to authorize the user.
 * 
 * This implementation will handle both bearer and hok tokens. In case hok is used
 * the ssl certificate will be checked with the certificate in the token.
 * 
 * The format of the authN data in the security context is:
 * 
 *  "security_processor_metadata" : { 
 *      "saml_token" : saml_token
 *   }
 */
public class SamlSecurityContextParser implements SecurityContextParser {

   private static final Logger LOGGER = Logger.get(SamlSecurityContextParser.class);
   private static final Pattern SIGN_PATTERN = Pattern.compile("^SIGN\\s+");

   private RestAuthVerifier authVerifier;

   /**
    * The result puts the token under security_processor_metadata.saml_token and copies
    * authn_scheme_id from the token's security context. A request that canHandle rejects throws
    * IllegalArgumentException. A failed verification returns null instead of throwing.
    */
   public ExecutionContext.SecurityContext buildSecurityContext(
         HttpServletRequest req) {
      LOGGER.trace("buildSecurityContext called");
      if (!canHandle(req)) {
         throw new IllegalArgumentException(
               "SamlSecurityContextParser cannot handle provided request.");
      }
      try {
         SamlToken token = authVerifier.verifySamlToken(req);
         Map<String, Object> authnData = new HashMap<>();
         authnData.put("saml_token", token);
         Map<String, Object> securityContextMap = new HashMap<>();
         securityContextMap.put("security_processor_metadata", authnData);
         securityContextMap.put("authn_scheme_id",
               new SamlTokenSecurityContext(token).getProperty("authn_scheme_id"));
         ExecutionContext.SecurityContext context = SecurityContextFactory.createDefaultSecurityContext(securityContextMap);
         return context;
      } catch (AuthException e) {
         LOGGER.info(e, "Could not build security context");
         return null;
      } catch (IOException e) {
         LOGGER.error(e, "Should not happen - the body is already read.");
         throw new RuntimeException(e);
      }
   }

   /**
    * Only the first authorization header is examined, and it must start with SIGN followed by
    * whitespace. A blank or missing header yields false.
    */
   public boolean canHandle(HttpServletRequest req) {
      LOGGER.trace("canHandle called.");
      String firstAuthHeader = req.getHeader("authorization");
      if (StringUtils.isNotBlank(firstAuthHeader)) {
         LOGGER.trace("First auth header = {0}.", firstAuthHeader);
         Scanner authScanner = new Scanner(firstAuthHeader);
         boolean result = authScanner.findInLine(SIGN_PATTERN) != null;
         LOGGER.trace("result = {0}", result);
         authScanner.close();
         return result;
      } else {
         LOGGER.trace("Auth header is empty - returning false.");
         return false;
      }
   }

   public void setAuthVerifier(RestAuthVerifier authVerifier) {
      this.authVerifier = authVerifier;
   }

}
