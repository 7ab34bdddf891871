/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/** Checks and reports the policy compliance of server objects. */
public interface ComplianceManager extends ManagedObject {
   void checkCompliance(ServerObjectRef[] entities, ProfileId profile, Future<ComplianceResult[]> result);

   void checkRollupCompliance(ServerObjectRef[] entities, Future<RollupComplianceResult[]> result);

   void fetchRollupComplianceResult(ServerObjectRef[] entities, Future<RollupComplianceResult[]> result);

   void queryByRollupComplianceStatus(String status, Future<ServerObjectRef[]> result);
}
