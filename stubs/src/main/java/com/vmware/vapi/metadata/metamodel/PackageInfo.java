/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata.metamodel;

import java.util.Map;

/** A package: its services and structures, by name. */
public class PackageInfo {
    private String name;
    private Map<String, ServiceInfo> services;
    private Map<String, StructureInfo> structures;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, ServiceInfo> getServices() {
        return services;
    }

    public void setServices(Map<String, ServiceInfo> services) {
        this.services = services;
    }

    public Map<String, StructureInfo> getStructures() {
        return structures;
    }

    public void setStructures(Map<String, StructureInfo> structures) {
        this.structures = structures;
    }
}
