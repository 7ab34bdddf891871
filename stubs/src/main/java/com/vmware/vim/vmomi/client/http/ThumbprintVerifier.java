/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client.http;

/** Decides which server certificates are accepted; this client accepts what its trust store does. */
public interface ThumbprintVerifier {
   public static class Factory {
      public static ThumbprintVerifier createAllowAllThumbprintVerifier() {
         return new ThumbprintVerifier() {
         };
      }
   }
}
