/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

import com.vmware.vapi.bindings.ApiEnumeration;

public final class ConnectionState extends ApiEnumeration<ConnectionState> {
    public enum Values {
        CONNECTED,
        RECOVERABLE_ERROR,
        UNRECOVERABLE_ERROR,
        NOT_CONNECTED,
        UNKNOWN,
        _UNKNOWN
    }

    public static final ConnectionState CONNECTED = new ConnectionState("CONNECTED");
    public static final ConnectionState RECOVERABLE_ERROR = new ConnectionState("RECOVERABLE_ERROR");
    public static final ConnectionState UNRECOVERABLE_ERROR = new ConnectionState("UNRECOVERABLE_ERROR");
    public static final ConnectionState NOT_CONNECTED = new ConnectionState("NOT_CONNECTED");
    public static final ConnectionState UNKNOWN = new ConnectionState("UNKNOWN");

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
