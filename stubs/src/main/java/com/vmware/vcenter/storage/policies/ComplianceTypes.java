/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.storage.policies;

import com.vmware.vapi.bindings.ApiEnumeration;
import java.util.Map;
import java.util.Set;

public interface ComplianceTypes {
    public static final class Status extends ApiEnumeration<Status> {
        public enum Values {
            COMPLIANT,
            NON_COMPLIANT,
            NOT_APPLICABLE,
            OUT_OF_DATE,
            UNKNOWN,
            _UNKNOWN
        }

        public static final Status COMPLIANT = new Status("COMPLIANT");
        public static final Status NON_COMPLIANT = new Status("NON_COMPLIANT");
        public static final Status NOT_APPLICABLE = new Status("NOT_APPLICABLE");
        public static final Status OUT_OF_DATE = new Status("OUT_OF_DATE");
        public static final Status UNKNOWN = new Status("UNKNOWN");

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

    public static final class FilterSpec {
        private Set<Status> status;

        public FilterSpec() {
        }

        public Set<Status> getStatus() {
            return status;
        }

        public void setStatus(Set<Status> status) {
            this.status = status;
        }
    }

    public static final class Summary {
        private String vm;
        private Status vmHome;
        private Map<String, Status> disks;

        public Summary() {
        }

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
