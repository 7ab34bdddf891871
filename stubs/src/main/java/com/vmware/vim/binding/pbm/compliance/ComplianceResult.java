/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.DynamicData;

import java.util.Calendar;

/** Compliance of one server object with its policy. */
public class ComplianceResult implements DynamicData {
   private static final long serialVersionUID = 1L;

   /** The compliance status strings. */
   public enum ComplianceStatus {
      compliant,
      nonCompliant,
      unknown,
      notApplicable,
      outOfDate
   }

   /**
    * Only these four fields of the published result are kept here; its mismatch, violated policies
    * and error cause are left out.
    */
   public Calendar checkTime;
   public ServerObjectRef entity;
   public ProfileId profile;
   public String complianceStatus;

   public Calendar getCheckTime() {
      return checkTime;
   }

   public void setCheckTime(Calendar checkTime) {
      this.checkTime = checkTime;
   }

   public ServerObjectRef getEntity() {
      return entity;
   }

   public void setEntity(ServerObjectRef entity) {
      this.entity = entity;
   }

   public ProfileId getProfile() {
      return profile;
   }

   public void setProfile(ProfileId profile) {
      this.profile = profile;
   }

   public String getComplianceStatus() {
      return complianceStatus;
   }

   public void setComplianceStatus(String complianceStatus) {
      this.complianceStatus = complianceStatus;
   }
}
