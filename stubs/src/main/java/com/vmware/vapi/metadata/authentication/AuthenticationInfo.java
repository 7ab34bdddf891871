/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata.authentication;

import com.vmware.vapi.bindings.ApiEnumeration;

/**
 * An authentication scheme of an operation, as the authentication metadata service lists it.
 */
public final class AuthenticationInfo {

    /**
     * Whether a scheme works with sessions.
     */
    public static final class SchemeType extends ApiEnumeration<SchemeType> {
        public enum Values {
            SESSIONLESS,
            SESSION_AWARE,
            _UNKNOWN
        }

        public static final SchemeType SESSIONLESS = new SchemeType("SESSIONLESS");
        public static final SchemeType SESSION_AWARE = new SchemeType("SESSION_AWARE");

        private SchemeType(String name) {
            super(name);
        }

        public static SchemeType valueOf(String name) {
            return valueOf(SchemeType.class, name, SchemeType::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    private AuthenticationInfo() {
    }
}
