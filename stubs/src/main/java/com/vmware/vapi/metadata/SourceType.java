/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata;

import com.vmware.vapi.bindings.ApiEnumeration;

/**
 * Where a metadata source is read from: a file, or a remote provider.
 */
public final class SourceType extends ApiEnumeration<SourceType> {
    public enum Values {
        FILE,
        REMOTE,
        _UNKNOWN
    }

    public static final SourceType FILE = new SourceType("FILE");
    public static final SourceType REMOTE = new SourceType("REMOTE");

    private SourceType(String name) {
        super(name);
    }

    public static SourceType valueOf(String name) {
        return valueOf(SourceType.class, name, SourceType::new);
    }

    public Values getEnumValue() {
        return enumValue(Values.class);
    }
}
