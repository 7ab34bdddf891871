/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.storage;

import com.vmware.vapi.bindings.ApiEnumeration;
import java.util.Map;

public interface PolicyTypes {
    /**
     * Info and the specs here lack equals and hashCode, so equal policies and disk maps do not
     * make instances equal, unlike the generated classes, which compare by value.
     */
    public static final class Info {
        private String vmHome;
        private Map<String, String> disks;

        public Info() {
        }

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

    public static final class UpdateSpec {
        private VmHomePolicySpec vmHome;
        private Map<String, DiskPolicySpec> disks;

        public UpdateSpec() {
        }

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

    public static final class VmHomePolicySpec {
        public static final class PolicyType extends ApiEnumeration<PolicyType> {
            public enum Values {
                USE_SPECIFIED_POLICY,
                USE_DEFAULT_POLICY,
                _UNKNOWN
            }

            public static final PolicyType USE_SPECIFIED_POLICY = new PolicyType("USE_SPECIFIED_POLICY");
            public static final PolicyType USE_DEFAULT_POLICY = new PolicyType("USE_DEFAULT_POLICY");

            private PolicyType(String name) {
                super(name);
            }

            public static PolicyType valueOf(String name) {
                return valueOf(PolicyType.class, name, PolicyType::new);
            }

            public Values getEnumValue() {
                return enumValue(Values.class);
            }
        }

        private PolicyType type;
        private String policy;

        public VmHomePolicySpec() {
        }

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

    public static final class DiskPolicySpec {
        public static final class PolicyType extends ApiEnumeration<PolicyType> {
            public enum Values {
                USE_SPECIFIED_POLICY,
                USE_DEFAULT_POLICY,
                _UNKNOWN
            }

            public static final PolicyType USE_SPECIFIED_POLICY = new PolicyType("USE_SPECIFIED_POLICY");
            public static final PolicyType USE_DEFAULT_POLICY = new PolicyType("USE_DEFAULT_POLICY");

            private PolicyType(String name) {
                super(name);
            }

            public static PolicyType valueOf(String name) {
                return valueOf(PolicyType.class, name, PolicyType::new);
            }

            public Values getEnumValue() {
                return enumValue(Values.class);
            }
        }

        private PolicyType type;
        private String policy;

        public DiskPolicySpec() {
        }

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
