/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client.util.codec;

public final class Base64 {
   private Base64() {
   }

   /** Decodes Base64 text; line breaks and other whitespace in it are ignored. */
   public static byte[] decodeBase64(String text) {
      return java.util.Base64.getMimeDecoder().decode(text);
   }
}
