/*
 * Builds one rollup for vm-7 and feeds it to both compliance converters. The rollup has a
 * compliant home, one disk for each remaining PBM status, and one disk with a status PBM does not
 * define. The tests check the status mapping, the disk keys and the policy ids. A third test
 * checks a rollup that has no result array at all.
 */
package com.vmware.vsphereshim.lib.spbm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vcenter.storage.policies.compliance.VMTypes;
import com.vmware.vcenter.vm.storage.policy.ComplianceTypes;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vsphereshim.lib.spbm.compliance.functions.RollupComplianceToInfoConverter;
import com.vmware.vsphereshim.lib.spbm.functions.RollupComplianceToQueryByComplianceSummary;

import org.junit.jupiter.api.Test;

class RollupComplianceConvertersTest {

   /**
    * Gives each entry the profile id "policy-" plus its key. For example, "vm-7:2000" carries
    * "policy-vm-7:2000", so a policy in the output can be traced to its entity.
    */
   private static ComplianceResult result(ServerObjectRef.ObjectType type, String key, String status) {
      ComplianceResult result = new ComplianceResult();
      result.setEntity(Util.getSorObject(type, key));
      result.setComplianceStatus(status);
      result.setProfile(new ProfileId("policy-" + key));
      return result;
   }

   /** VM home compliant, one disk per other status, and one disk with a status PBM may add later. */
   private static RollupComplianceResult rollup() {
      RollupComplianceResult rollup = new RollupComplianceResult();
      rollup.setEntity(Util.getSorObject(ServerObjectRef.ObjectType.virtualMachine, "vm-7"));
      // Set apart from the entries: the tests expect the overall status to follow this field. Here
      // it is non-compliant while the home entry is compliant.
      rollup.setOverallComplianceStatus("nonCompliant");
      // "unknown" is a PBM status in its own right. "somethingNew" matches no PBM status, and both
      // are expected to become UNKNOWN_COMPLIANCE.
      rollup.setResult(new ComplianceResult[] {
            result(ServerObjectRef.ObjectType.virtualMachine, "vm-7", "compliant"),
            result(ServerObjectRef.ObjectType.virtualDiskId, "vm-7:2000", "nonCompliant"),
            result(ServerObjectRef.ObjectType.virtualDiskId, "vm-7:2001", "notApplicable"),
            result(ServerObjectRef.ObjectType.virtualDiskId, "vm-7:2002", "outOfDate"),
            result(ServerObjectRef.ObjectType.virtualDiskId, "vm-7:2003", "unknown"),
            result(ServerObjectRef.ObjectType.virtualDiskId, "vm-7:2004", "somethingNew") });
      return rollup;
   }

   @Test
   void rollupBecomesVmComplianceInfo() {
      ComplianceTypes.Info info = new RollupComplianceToInfoConverter().apply(rollup());

      assertEquals(ComplianceTypes.Status.NON_COMPLIANT, info.getOverallCompliance());
      assertEquals(ComplianceTypes.Status.COMPLIANT, info.getVmHome().getStatus());
      assertEquals("policy-vm-7", info.getVmHome().getPolicy());
      // The VM entry fills the home slot, not a disk, so 6 entries give 5 disks. The lookups show
      // "vm-7:2000" keyed as "2000".
      assertEquals(5, info.getDisks().size());
      assertEquals(ComplianceTypes.Status.NON_COMPLIANT, info.getDisks().get("2000").getStatus());
      assertEquals("policy-vm-7:2000", info.getDisks().get("2000").getPolicy());
      assertEquals(ComplianceTypes.Status.NOT_APPLICABLE, info.getDisks().get("2001").getStatus());
      assertEquals(ComplianceTypes.Status.OUT_OF_DATE, info.getDisks().get("2002").getStatus());
      assertEquals(ComplianceTypes.Status.UNKNOWN_COMPLIANCE, info.getDisks().get("2003").getStatus());
      assertEquals(ComplianceTypes.Status.UNKNOWN_COMPLIANCE, info.getDisks().get("2004").getStatus());
   }

   @Test
   void rollupBecomesQueryByComplianceSummary() {
      VMTypes.Info info = new RollupComplianceToQueryByComplianceSummary().apply(rollup());

      assertEquals(VMTypes.Status.COMPLIANT, info.getVmHome());
      assertEquals(5, info.getDisks().size());
      assertEquals(VMTypes.Status.NON_COMPLIANT, info.getDisks().get("2000"));
      assertEquals(VMTypes.Status.NOT_APPLICABLE, info.getDisks().get("2001"));
      assertEquals(VMTypes.Status.OUT_OF_DATE, info.getDisks().get("2002"));
      assertEquals(VMTypes.Status.UNKNOWN_COMPLIANCE, info.getDisks().get("2003"));
      assertEquals(VMTypes.Status.UNKNOWN_COMPLIANCE, info.getDisks().get("2004"));
   }

   @Test
   void rollupWithoutResultsHasNoVmHomeAndNoDisks() {
      // No entity and no result array are set, so getResult() is null. The converter must still
      // give a null home and an empty, non-null disk map.
      RollupComplianceResult rollup = new RollupComplianceResult();
      rollup.setOverallComplianceStatus("compliant");

      ComplianceTypes.Info info = new RollupComplianceToInfoConverter().apply(rollup);

      assertEquals(ComplianceTypes.Status.COMPLIANT, info.getOverallCompliance());
      assertNull(info.getVmHome());
      assertEquals(0, info.getDisks().size());
   }
}
