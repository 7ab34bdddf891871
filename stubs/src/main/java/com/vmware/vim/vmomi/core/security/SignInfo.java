/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core.security;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

/** The token a request is sent with, and the holder-of-key private key. */
public interface SignInfo {
   PrivateKey getPrivateKey();

   SamlToken getSamlToken();
}
