/* Stand-in for the maker's generated API bindings: only what this project calls. */
package com.vmware.vcenter.vm.storage.policy;

import java.util.Calendar;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Types of the service of a VM's storage policy compliance. */
public interface ComplianceTypes {

   /** Storage policy compliance status. */
   public static final class Status {
      public enum Values { COMPLIANT, NON_COMPLIANT, NOT_APPLICABLE, OUT_OF_DATE, UNKNOWN_COMPLIANCE, _UNKNOWN }

      public static final Status COMPLIANT = new Status("COMPLIANT");
      public static final Status NON_COMPLIANT = new Status("NON_COMPLIANT");
      public static final Status NOT_APPLICABLE = new Status("NOT_APPLICABLE");
      public static final Status OUT_OF_DATE = new Status("OUT_OF_DATE");
      public static final Status UNKNOWN_COMPLIANCE = new Status("UNKNOWN_COMPLIANCE");

      private static final Status[] VALUES = { COMPLIANT, NON_COMPLIANT, NOT_APPLICABLE, OUT_OF_DATE, UNKNOWN_COMPLIANCE };

      private final String name;

      private Status(String name) {
         this.name = name;
      }

      public static Status[] values() {
         return VALUES.clone();
      }

      /** The constant of that name, or an unknown value carrying the name. */
      public static Status valueOf(String name) {
         for (Status value : VALUES) {
            if (value.name.equals(name)) {
               return value;
            }
         }
         return new Status(name);
      }

      public String name() {
         return name;
      }

      public Values getEnumValue() {
         for (Values value : Values.values()) {
            if (value.name().equals(name)) {
               return value;
            }
         }
         return Values._UNKNOWN;
      }

      public boolean isUnknown() {
         return getEnumValue() == Values._UNKNOWN;
      }

      @Override
      public boolean equals(Object o) {
         return o instanceof Status && Objects.equals(name, ((Status) o).name);
      }

      @Override
      public int hashCode() {
         return Objects.hashCode(name);
      }

      @Override
      public String toString() {
         return name;
      }
   }

   /** The VM's overall compliance, its home's and its disks' keyed by disk key. */
   public static final class Info {
      private Status overallCompliance;
      private VmComplianceInfo vmHome;
      private Map<String, VmComplianceInfo> disks;

      public Status getOverallCompliance() {
         return overallCompliance;
      }

      public void setOverallCompliance(Status overallCompliance) {
         this.overallCompliance = overallCompliance;
      }

      public VmComplianceInfo getVmHome() {
         return vmHome;
      }

      public void setVmHome(VmComplianceInfo vmHome) {
         this.vmHome = vmHome;
      }

      public Map<String, VmComplianceInfo> getDisks() {
         return disks;
      }

      public void setDisks(Map<String, VmComplianceInfo> disks) {
         this.disks = disks;
      }
   }

   /** Compliance of a VM home or disk: status, time of the check and the policy checked. */
   public static final class VmComplianceInfo {
      private Status status;
      private Calendar checkTime;
      private String policy;

      public Status getStatus() {
         return status;
      }

      public void setStatus(Status status) {
         this.status = status;
      }

      public Calendar getCheckTime() {
         return checkTime;
      }

      public void setCheckTime(Calendar checkTime) {
         this.checkTime = checkTime;
      }

      public String getPolicy() {
         return policy;
      }

      public void setPolicy(String policy) {
         this.policy = policy;
      }
   }

   /** What to check: the VM home and/or the disks named by key. */
   public static final class CheckSpec {
      private Boolean vmHome;
      private Set<String> disks;

      public Boolean getVmHome() {
         return vmHome;
      }

      public void setVmHome(Boolean vmHome) {
         this.vmHome = vmHome;
      }

      public Set<String> getDisks() {
         return disks;
      }

      public void setDisks(Set<String> disks) {
         this.disks = disks;
      }
   }
}
