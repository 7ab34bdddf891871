/* Stand-in for the maker's generated API bindings: only what this project calls. */
package com.vmware.vcenter.vm.storage;

import java.util.Map;
import java.util.Objects;

/** Types of the service of a VM's storage policies. */
public interface PolicyTypes {

   /** The policy of the VM home and of each disk keyed by disk key. */
   public static final class Info {
      private String vmHome;
      private Map<String, String> disks;

      public String getVmHome() {
         return vmHome;
      }

      public void setVmHome(String vmHome) {
         this.vmHome = vmHome;
      }

      public Map<String, String> getDisks() {
         return disks;
      }

      public void setDisks(Map<String, String> disks) {
         this.disks = disks;
      }
   }

   /** The policies to set on the VM home and on disks keyed by disk key; unset parts stay. */
   public static final class UpdateSpec {
      private VmHomePolicySpec vmHome;
      private Map<String, DiskPolicySpec> disks;

      public VmHomePolicySpec getVmHome() {
         return vmHome;
      }

      public void setVmHome(VmHomePolicySpec vmHome) {
         this.vmHome = vmHome;
      }

      public Map<String, DiskPolicySpec> getDisks() {
         return disks;
      }

      public void setDisks(Map<String, DiskPolicySpec> disks) {
         this.disks = disks;
      }
   }

   /** The policy to set on the VM home. */
   public static final class VmHomePolicySpec {
      /** How the policy is chosen. */
      public static final class PolicyType {
         public enum Values { USE_SPECIFIED_POLICY, USE_DEFAULT_POLICY, _UNKNOWN }

         public static final PolicyType USE_SPECIFIED_POLICY = new PolicyType("USE_SPECIFIED_POLICY");
         public static final PolicyType USE_DEFAULT_POLICY = new PolicyType("USE_DEFAULT_POLICY");

         private static final PolicyType[] VALUES = { USE_SPECIFIED_POLICY, USE_DEFAULT_POLICY };

         private final String name;

         private PolicyType(String name) {
            this.name = name;
         }

         public static PolicyType[] values() {
            return VALUES.clone();
         }

         /** The constant of that name, or an unknown value carrying the name. */
         public static PolicyType valueOf(String name) {
            for (PolicyType value : VALUES) {
               if (value.name.equals(name)) {
                  return value;
               }
            }
            return new PolicyType(name);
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
            return o instanceof PolicyType && Objects.equals(name, ((PolicyType) o).name);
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

      private PolicyType type;
      private String policy;

      public PolicyType getType() {
         return type;
      }

      public void setType(PolicyType type) {
         this.type = type;
      }

      public String getPolicy() {
         return policy;
      }

      public void setPolicy(String policy) {
         this.policy = policy;
      }
   }

   /** The policy to set on a disk. */
   public static final class DiskPolicySpec {
      /** How the policy is chosen. */
      public static final class PolicyType {
         public enum Values { USE_SPECIFIED_POLICY, USE_DEFAULT_POLICY, _UNKNOWN }

         public static final PolicyType USE_SPECIFIED_POLICY = new PolicyType("USE_SPECIFIED_POLICY");
         public static final PolicyType USE_DEFAULT_POLICY = new PolicyType("USE_DEFAULT_POLICY");

         private static final PolicyType[] VALUES = { USE_SPECIFIED_POLICY, USE_DEFAULT_POLICY };

         private final String name;

         private PolicyType(String name) {
            this.name = name;
         }

         public static PolicyType[] values() {
            return VALUES.clone();
         }

         /** The constant of that name, or an unknown value carrying the name. */
         public static PolicyType valueOf(String name) {
            for (PolicyType value : VALUES) {
               if (value.name.equals(name)) {
                  return value;
               }
            }
            return new PolicyType(name);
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
            return o instanceof PolicyType && Objects.equals(name, ((PolicyType) o).name);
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

      private PolicyType type;
      private String policy;

      public PolicyType getType() {
         return type;
      }

      public void setType(PolicyType type) {
         this.type = type;
      }

      public String getPolicy() {
         return policy;
      }

      public void setPolicy(String policy) {
         this.policy = policy;
      }
   }
}
