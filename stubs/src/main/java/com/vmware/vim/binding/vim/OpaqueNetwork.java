/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;

public interface OpaqueNetwork extends Network {
   /**
    * The vSphere API's summary also inherits network, name and accessible, which this stub lacks.
    */
   public static class Summary implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String opaqueNetworkId;
      public String opaqueNetworkType;

      public String getOpaqueNetworkId() {
         return opaqueNetworkId;
      }

      public void setOpaqueNetworkId(String opaqueNetworkId) {
         this.opaqueNetworkId = opaqueNetworkId;
      }

      public String getOpaqueNetworkType() {
         return opaqueNetworkType;
      }

      public void setOpaqueNetworkType(String opaqueNetworkType) {
         this.opaqueNetworkType = opaqueNetworkType;
      }
   }
}
