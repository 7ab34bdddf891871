/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.internal.security;

/** Helpers for reading security context properties. */
public final class SecurityUtil {

    private SecurityUtil() {
    }

    /** The value if it is of the type, else null. */
    public static Object narrowType(Object value, Class<?> type) {
        return type.isInstance(value) ? value : null;
    }
}
