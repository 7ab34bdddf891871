package com.vmware.vsphereshim.lib.spbm.model.compliance;

import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vsphereshim.lib.spbm.Util;

/**
 * The compliance statuses as the vAPI names them. The constant names match the names of the vAPI
 * compliance status enumerations, so they convert by name.
 */
public enum VapiComplianceStatus {
   COMPLIANT,
   NON_COMPLIANT,
   NOT_APPLICABLE,
   OUT_OF_DATE,
   UNKNOWN_COMPLIANCE;

   /**
    * Maps a PBM compliance status string to its vAPI status. A missing or unrecognised status is
    * reported as UNKNOWN_COMPLIANCE.
    *
    * @param pbmStatus PBM compliance status, e.g. "nonCompliant"
    * @return the matching vAPI status, never null
    */
   public static VapiComplianceStatus fromPbmStatus(String pbmStatus) {
      for (ComplianceResult.ComplianceStatus status : ComplianceResult.ComplianceStatus.values()) {
         if (status.toString().equals(pbmStatus)) {
            return Util.complianceStatusBiMap.get(status);
         }
      }
      return UNKNOWN_COMPLIANCE;
   }
}
