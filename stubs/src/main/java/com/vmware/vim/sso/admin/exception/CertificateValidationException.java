/* Stand-in for the maker's SSO admin client library: only what this project calls. */
package com.vmware.vim.sso.admin.exception;

/** The SSO admin server's certificate is not trusted. */
public class CertificateValidationException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public CertificateValidationException(String message, Throwable cause) {
      super(message, cause);
   }
}
