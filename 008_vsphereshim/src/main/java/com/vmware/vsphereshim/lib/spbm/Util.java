/*
 * Small helpers for PBM conversions: varargs to array, a two-way compliance status mapping and
 * building server object references.
 */
package com.vmware.vsphereshim.lib.spbm;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceResult;
import com.vmware.vsphereshim.lib.spbm.model.compliance.VapiComplianceStatus;

public class Util {

   /**
    * Returns the array built from the arguments, so toArray(a, b) gives a two-element T[].
    */
   @SafeVarargs
   public static <T> T[] toArray(T... a) {
      return a;
   }

   /**
    * Immutable one-to-one mapping of five PBM statuses; inverse() gives the vAPI-to-PBM direction,
    * and get on an unmapped key returns null.
    */
   public static final BiMap<ComplianceResult.ComplianceStatus, VapiComplianceStatus> complianceStatusBiMap =
      ImmutableBiMap.of(
         ComplianceResult.ComplianceStatus.compliant, VapiComplianceStatus.COMPLIANT,
         ComplianceResult.ComplianceStatus.nonCompliant, VapiComplianceStatus.NON_COMPLIANT,
         ComplianceResult.ComplianceStatus.notApplicable, VapiComplianceStatus.NOT_APPLICABLE,
         ComplianceResult.ComplianceStatus.outOfDate, VapiComplianceStatus.OUT_OF_DATE,
         ComplianceResult.ComplianceStatus.unknown, VapiComplianceStatus.UNKNOWN_COMPLIANCE
      );

   public static ServerObjectRef getSorObject(ServerObjectRef.ObjectType type, String id) {
      // Returns null instead of a partial reference when the type or id is missing; an empty id
      // counts as missing.
      if (type == null || id == null || id.isEmpty()) {
         return null;
      }
      ServerObjectRef pbmSor = new ServerObjectRef();
      pbmSor.setObjectType(type.toString());
      pbmSor.setKey(id);
      return pbmSor;
   }

}
