/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.ApiEnumeration;

/**
 * Defines only the connected and not-connected constants, while the public ConnectionState also
 * names recoverable-error, unrecoverable-error and unknown states; any other name can only come
 * back through valueOf.
 */
public final class ConnectionState extends ApiEnumeration<ConnectionState> {
    public enum Values {
        CONNECTED,
        NOT_CONNECTED,
        _UNKNOWN
    }

    public static final ConnectionState CONNECTED = new ConnectionState("CONNECTED");
    public static final ConnectionState NOT_CONNECTED = new ConnectionState("NOT_CONNECTED");

    private ConnectionState(String name) {
        super(name);
    }

    public static ConnectionState valueOf(String name) {
        return valueOf(ConnectionState.class, name, ConnectionState::new);
    }

    public Values getEnumValue() {
        return enumValue(Values.class);
    }
}
