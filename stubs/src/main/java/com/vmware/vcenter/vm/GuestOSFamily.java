/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm;

import com.vmware.vapi.bindings.ApiEnumeration;

public final class GuestOSFamily extends ApiEnumeration<GuestOSFamily> {
    public enum Values {
        WINDOWS,
        LINUX,
        NETWARE,
        SOLARIS,
        DARWIN,
        OTHER,
        _UNKNOWN
    }

    public static final GuestOSFamily WINDOWS = new GuestOSFamily("WINDOWS");
    public static final GuestOSFamily LINUX = new GuestOSFamily("LINUX");
    public static final GuestOSFamily NETWARE = new GuestOSFamily("NETWARE");
    public static final GuestOSFamily SOLARIS = new GuestOSFamily("SOLARIS");
    public static final GuestOSFamily DARWIN = new GuestOSFamily("DARWIN");
    public static final GuestOSFamily OTHER = new GuestOSFamily("OTHER");

    private GuestOSFamily(String name) {
        super(name);
    }

    public static GuestOSFamily valueOf(String name) {
        return valueOf(GuestOSFamily.class, name, GuestOSFamily::new);
    }

    public Values getEnumValue() {
        return enumValue(Values.class);
    }
}
