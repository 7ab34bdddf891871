/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.auth;

import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.rest.security.SecurityContextParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads user name and password from a request's basic authorization header.
 */
public class UserPassSecurityContextParser implements SecurityContextParser {

   private static final String BASIC = "Basic ";

   @Override
   public boolean canHandle(HttpServletRequest request) {
      String header = request.getHeader("Authorization");
      return header != null && header.regionMatches(true, 0, BASIC, 0, BASIC.length());
   }

   @Override
   public ExecutionContext.SecurityContext buildSecurityContext(HttpServletRequest request) {
      if (!canHandle(request)) {
         return null;
      }
      String decoded;
      try {
         decoded = new String(Base64.getDecoder().decode(
               request.getHeader("Authorization").substring(BASIC.length()).trim()),
               StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
         return null;
      }
      int colon = decoded.indexOf(':');
      if (colon < 0) {
         return null;
      }
      return SecurityContextFactory.createUserPassSecurityContext(decoded.substring(0, colon),
            decoded.substring(colon + 1).toCharArray());
   }
}
