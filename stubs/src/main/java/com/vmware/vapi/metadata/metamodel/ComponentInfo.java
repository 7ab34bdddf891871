/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata.metamodel;

/**
 * Information on a component of the metamodel.
 */
public final class ComponentInfo {
    private String name;
    private java.util.Map<String, PackageInfo> packages;

    public ComponentInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public java.util.Map<String, PackageInfo> getPackages() {
        return packages;
    }

    public void setPackages(java.util.Map<String, PackageInfo> packages) {
        this.packages = packages;
    }
}
