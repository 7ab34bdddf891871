/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.fault;

public class SSLVerifyFault extends HostConnectFault {
   private static final long serialVersionUID = 1L;

   public String thumbprint;

   public String getThumbprint() {
      return thumbprint;
   }

   public void setThumbprint(String thumbprint) {
      this.thumbprint = thumbprint;
   }
}
