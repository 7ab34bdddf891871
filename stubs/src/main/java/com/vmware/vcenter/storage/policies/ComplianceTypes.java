/* Stand-in for the maker's generated API bindings: only what this project calls. */
package com.vmware.vcenter.storage.policies;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Types of the service of the VMs by storage policy compliance status. */
public interface ComplianceTypes {

   /** Storage policy compliance status. */
   public static final class Status {
      public enum Values { COMPLIANT, NON_COMPLIANT, NOT_APPLICABLE, OUT_OF_DATE, UNKNOWN, _UNKNOWN }

      public static final Status COMPLIANT = new Status("COMPLIANT");
      public static final Status NON_COMPLIANT = new Status("NON_COMPLIANT");
      public static final Status NOT_APPLICABLE = new Status("NOT_APPLICABLE");
      public static final Status OUT_OF_DATE = new Status("OUT_OF_DATE");
      public static final Status UNKNOWN = new Status("UNKNOWN");

      private static final Status[] VALUES = { COMPLIANT, NON_COMPLIANT, NOT_APPLICABLE, OUT_OF_DATE, UNKNOWN };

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

   /** The compliance statuses of the VMs to list. */
   public static final class FilterSpec {
      private Set<Status> status;

      public Set<Status> getStatus() {
         return status;
      }

      public void setStatus(Set<Status> status) {
         this.status = status;
      }
   }

   /** A VM's compliance: its home and its disks keyed by disk key. */
   public static final class Summary {
      private String vm;
      private Status vmHome;
      private Map<String, Status> disks;

      public String getVm() {
         return vm;
      }

      public void setVm(String vm) {
         this.vm = vm;
      }

      public Status getVmHome() {
         return vmHome;
      }

      public void setVmHome(Status vmHome) {
         this.vmHome = vmHome;
      }

      public Map<String, Status> getDisks() {
         return disks;
      }

      public void setDisks(Map<String, Status> disks) {
         this.disks = disks;
      }
   }
}
