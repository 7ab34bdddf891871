/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.net;

import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * In the public API this type extends a NetBIOS config base class that adds a mode property; this
 * stub extends nothing of the kind and has no mode.
 */
public class WinNetBIOSConfigInfo implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String primaryWINS;
   public String secondaryWINS;

   public String getPrimaryWINS() {
      return primaryWINS;
   }

   public void setPrimaryWINS(String primaryWINS) {
      this.primaryWINS = primaryWINS;
   }

   public String getSecondaryWINS() {
      return secondaryWINS;
   }

   public void setSecondaryWINS(String secondaryWINS) {
      this.secondaryWINS = secondaryWINS;
   }
}
