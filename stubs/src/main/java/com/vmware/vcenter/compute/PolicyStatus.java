/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.compute;

import com.vmware.vapi.bindings.ApiEnumeration;

public interface PolicyStatus {
    public static final class ComplianceStatus extends ApiEnumeration<ComplianceStatus> {
        public enum Values {
            COMPLIANT,
            NOT_COMPLIANT,
            NOT_APPLICABLE,
            _UNKNOWN
        }

        public static final ComplianceStatus COMPLIANT = new ComplianceStatus("COMPLIANT");
        public static final ComplianceStatus NOT_COMPLIANT = new ComplianceStatus("NOT_COMPLIANT");
        public static final ComplianceStatus NOT_APPLICABLE = new ComplianceStatus("NOT_APPLICABLE");

        private ComplianceStatus(String name) {
            super(name);
        }

        public static ComplianceStatus valueOf(String name) {
            return valueOf(ComplianceStatus.class, name, ComplianceStatus::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }
}
