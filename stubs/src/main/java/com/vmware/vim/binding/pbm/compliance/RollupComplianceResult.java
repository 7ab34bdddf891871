/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.DynamicData;

/** Compliance of a VM as a whole (overall status) with the results of its home and disks. */
public class RollupComplianceResult implements DynamicData {
   private static final long serialVersionUID = 1L;

   public ServerObjectRef entity;
   public String overallComplianceStatus;
   public ComplianceResult[] result;

   public ServerObjectRef getEntity() {
      return entity;
   }

   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }

   public String getOverallComplianceStatus() {
      return overallComplianceStatus;
   }

   public void setOverallComplianceStatus(String overallComplianceStatus) {
      this.overallComplianceStatus = overallComplianceStatus;
   }

   public ComplianceResult[] getResult() {
      return result;
   }

   public void setResult(ComplianceResult[] result) {
      this.result = result;
   }
}
