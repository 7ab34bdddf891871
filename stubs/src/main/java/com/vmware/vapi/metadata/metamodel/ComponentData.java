/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata.metamodel;

/**
 * The metamodel of a component.
 */
public final class ComponentData {
    private ComponentInfo info;

    public ComponentData() {
    }

    public ComponentInfo getInfo() {
        return info;
    }

    public void setInfo(ComponentInfo info) {
        this.info = info;
    }
}
