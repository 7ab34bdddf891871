/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.compute.vm;

import com.vmware.vcenter.compute.PolicyStatus;

public interface PoliciesTypes {
    public static final class Info {
        private PolicyStatus.ComplianceStatus status;

        public Info() {
        }

        public PolicyStatus.ComplianceStatus getStatus() {
            return status;
        }

        public void setStatus(PolicyStatus.ComplianceStatus status) {
            this.status = status;
        }
    }
}
