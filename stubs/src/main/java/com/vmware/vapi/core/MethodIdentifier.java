/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.core;

/** The id of an operation: its service and its name. */
public final class MethodIdentifier {
    private final InterfaceIdentifier interfaceIdentifier;
    private final String name;

    public MethodIdentifier(InterfaceIdentifier interfaceIdentifier, String name) {
        this.interfaceIdentifier = interfaceIdentifier;
        this.name = name;
    }

    public MethodIdentifier(String interfaceName, String name) {
        this(new InterfaceIdentifier(interfaceName), name);
    }

    public InterfaceIdentifier getInterfaceIdentifier() {
        return interfaceIdentifier;
    }

    public String getName() {
        return name;
    }

    public String getFullyQualifiedName() {
        return interfaceIdentifier.getName() + "." + name;
    }

    @Override
    public String toString() {
        return getFullyQualifiedName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MethodIdentifier
                && ((MethodIdentifier) o).interfaceIdentifier.equals(interfaceIdentifier)
                && ((MethodIdentifier) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return 31 * interfaceIdentifier.hashCode() + name.hashCode();
    }
}
