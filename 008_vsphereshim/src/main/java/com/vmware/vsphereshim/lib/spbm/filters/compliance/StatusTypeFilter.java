package com.vmware.vsphereshim.lib.spbm.filters.compliance;

import com.google.common.base.Predicate;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vsphereshim.lib.spbm.model.compliance.VapiComplianceStatus;

/**
 * Keeps the rollup compliance results whose overall status is the filter's status. The constants
 * are named after the vAPI compliance statuses, so a filter is found with
 * {@code StatusTypeFilter.valueOf(status.toString())}.
 */
public enum StatusTypeFilter implements Predicate<RollupComplianceResult> {
   COMPLIANT,
   NON_COMPLIANT,
   NOT_APPLICABLE,
   OUT_OF_DATE,
   UNKNOWN_COMPLIANCE;

   @Override
   public boolean apply(RollupComplianceResult result) {
      if (result == null) {
         return false;
      }
      VapiComplianceStatus status = VapiComplianceStatus.fromPbmStatus(result.getOverallComplianceStatus());
      return status.name().equals(name());
   }
}
