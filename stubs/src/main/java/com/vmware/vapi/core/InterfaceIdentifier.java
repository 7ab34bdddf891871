/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.core;

/** The id of a service, e.g. com.vmware.vcenter.vm. */
public final class InterfaceIdentifier {
    private final String name;

    public InterfaceIdentifier(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InterfaceIdentifier && ((InterfaceIdentifier) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
