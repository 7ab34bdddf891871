/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client.exception;

/** The server's certificate is not trusted. */
public class CertificateValidationException extends SsoException {
   private static final long serialVersionUID = 1L;

   public CertificateValidationException(String message) {
      super(message, null);
   }

   public CertificateValidationException(String message, Throwable cause) {
      super(message, cause);
   }
}
