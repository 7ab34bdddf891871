/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata.metamodel;

import java.util.Map;

/** A service: its operations and structures, by name. */
public class ServiceInfo {
    private String name;
    private Map<String, OperationInfo> operations;
    private Map<String, StructureInfo> structures;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, OperationInfo> getOperations() {
        return operations;
    }

    public void setOperations(Map<String, OperationInfo> operations) {
        this.operations = operations;
    }

    public Map<String, StructureInfo> getStructures() {
        return structures;
    }

    public void setStructures(Map<String, StructureInfo> structures) {
        this.structures = structures;
    }
}
