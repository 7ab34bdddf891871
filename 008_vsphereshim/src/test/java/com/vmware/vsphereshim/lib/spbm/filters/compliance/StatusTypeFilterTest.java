/*
 * Runs StatusTypeFilter constants as Guava predicates over rollups that carry only an overall
 * status string. The tests check that each constant keeps just the rollups whose status it stands
 * for, in their original order and with duplicates kept. They also check that UNKNOWN_COMPLIANCE
 * collects the rollups whose status is absent or not recognised.
 */
package com.vmware.vsphereshim.lib.spbm.filters.compliance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.vmware.vim.binding.pbm.compliance.RollupComplianceResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StatusTypeFilterTest {

   private static List<RollupComplianceResult> rollups(String... statuses) {
      List<RollupComplianceResult> rollups = new ArrayList<RollupComplianceResult>();
      for (String status : statuses) {
         RollupComplianceResult rollup = new RollupComplianceResult();
         rollup.setOverallComplianceStatus(status);
         rollups.add(rollup);
      }
      return rollups;
   }

   private static List<String> statuses(Iterable<RollupComplianceResult> rollups) {
      List<String> statuses = new ArrayList<String>();
      for (RollupComplianceResult rollup : rollups) {
         statuses.add(rollup.getOverallComplianceStatus());
      }
      return statuses;
   }

   @Test
   void keepsOnlyTheAskedStatus() {
      List<RollupComplianceResult> rollups =
            rollups("compliant", "nonCompliant", "outOfDate", "nonCompliant", "notApplicable");

      // Looking a constant up by its vAPI-style name works like referring to it directly. Both
      // "nonCompliant" rollups survive, in input order.
      assertEquals(Lists.newArrayList("nonCompliant", "nonCompliant"),
            statuses(Iterables.filter(rollups, StatusTypeFilter.valueOf("NON_COMPLIANT"))));
      assertEquals(Lists.newArrayList("outOfDate"),
            statuses(Iterables.filter(rollups, StatusTypeFilter.OUT_OF_DATE)));
   }

   @Test
   void unknownKeepsMissingAndUnrecognisedStatuses() {
      // A null status and "somethingNew" both count as unknown, matching the UNKNOWN_COMPLIANCE
      // fallback of VapiComplianceStatus.fromPbmStatus. Only "compliant" is dropped.
      List<RollupComplianceResult> rollups = rollups("unknown", null, "somethingNew", "compliant");

      assertEquals(Lists.newArrayList("unknown", null, "somethingNew"),
            statuses(Iterables.filter(rollups, StatusTypeFilter.UNKNOWN_COMPLIANCE)));
   }
}
