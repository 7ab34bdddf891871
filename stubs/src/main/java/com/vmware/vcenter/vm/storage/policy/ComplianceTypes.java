/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.storage.policy;

import com.vmware.vapi.bindings.ApiEnumeration;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public interface ComplianceTypes {
    public static final class Status extends ApiEnumeration<Status> {
        public enum Values {
            COMPLIANT,
            NON_COMPLIANT,
            NOT_APPLICABLE,
            OUT_OF_DATE,
            UNKNOWN_COMPLIANCE,
            _UNKNOWN
        }

        public static final Status COMPLIANT = new Status("COMPLIANT");
        public static final Status NON_COMPLIANT = new Status("NON_COMPLIANT");
        public static final Status NOT_APPLICABLE = new Status("NOT_APPLICABLE");
        public static final Status OUT_OF_DATE = new Status("OUT_OF_DATE");
        public static final Status UNKNOWN_COMPLIANCE = new Status("UNKNOWN_COMPLIANCE");

        private Status(String name) {
            super(name);
        }

        public static Status valueOf(String name) {
            return valueOf(Status.class, name, Status::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class Info {
        private Status overallCompliance;
        private VmComplianceInfo vmHome;
        private Map<String, VmComplianceInfo> disks;

        public Info() {
        }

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

    /**
     * Unlike the published bindings, which also carry a failure cause, this holder keeps only the
     * status, check time and policy.
     */
    public static final class VmComplianceInfo {
        private Status status;
        private Calendar checkTime;
        private String policy;

        public VmComplianceInfo() {
        }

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

    public static final class CheckSpec {
        private Boolean vmHome;
        private Set<String> disks;

        public CheckSpec() {
        }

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
