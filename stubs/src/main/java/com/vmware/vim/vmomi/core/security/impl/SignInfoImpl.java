/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core.security.impl;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.security.SignInfo;

import java.security.PrivateKey;

public class SignInfoImpl implements SignInfo {
   /**
    * Never read by the stub client, which sends no signature, while the library signs with this
    * key.
    */
   private final PrivateKey privateKey;
   private final SamlToken samlToken;

   public SignInfoImpl(PrivateKey privateKey, SamlToken samlToken) {
      this.privateKey = privateKey;
      this.samlToken = samlToken;
   }

   @Override
   public PrivateKey getPrivateKey() {
      return privateKey;
   }

   @Override
   public SamlToken getSamlToken() {
      return samlToken;
   }
}
