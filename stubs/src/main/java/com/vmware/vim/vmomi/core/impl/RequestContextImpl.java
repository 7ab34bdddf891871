/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.security.SignInfo;

import java.util.HashMap;

public class RequestContextImpl extends HashMap<String, Object> implements RequestContext {
   private static final long serialVersionUID = 1L;

   private volatile SignInfo signInfo;

   @Override
   public SignInfo getSignInfo() {
      return signInfo;
   }

   public void setSignInfo(SignInfo signInfo) {
      this.signInfo = signInfo;
   }
}
