/* Stand-in for the maker's component-manager endpoint library: only what this project calls. */
package com.vmware.cis.cm.common.endpoint;

import com.vmware.vim.sso.client.SamlToken;

/**
 * Helpers of the component-manager servlets.
 */
public final class ServletHelper {

   private ServletHelper() {
   }

   /**
    * Decides whether a caller's token may use a servlet.
    */
   public interface SamlTokenPolicy {

      void verifySamlToken(SamlToken token) throws SamlTokenPolicyException;
   }

   /**
    * A token was refused by a {@link SamlTokenPolicy}.
    */
   public static class SamlTokenPolicyException extends Exception {

      private static final long serialVersionUID = 1L;

      public SamlTokenPolicyException(String message) {
         super(message);
      }
   }
}
