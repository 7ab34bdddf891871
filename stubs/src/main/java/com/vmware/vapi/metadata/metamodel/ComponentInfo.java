/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata.metamodel;

/**
 * Information on a component of the metamodel.
 */
public final class ComponentInfo {
    private String name;

    public ComponentInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
