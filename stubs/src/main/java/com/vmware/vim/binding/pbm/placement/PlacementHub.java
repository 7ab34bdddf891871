/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.DynamicData;

/** A place for storage (a datastore), named by hub type and hub id. */
public class PlacementHub implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String hubType;
   public String hubId;

   public PlacementHub() {
   }

   public PlacementHub(String hubType, String hubId) {
      this.hubType = hubType;
      this.hubId = hubId;
   }

   public String getHubType() {
      return hubType;
   }

   public void setHubType(String hubType) {
      this.hubType = hubType;
   }

   public String getHubId() {
      return hubId;
   }

   public void setHubId(String hubId) {
      this.hubId = hubId;
   }
}
