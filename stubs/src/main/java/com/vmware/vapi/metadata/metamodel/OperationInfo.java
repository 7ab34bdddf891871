/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata.metamodel;

import java.util.List;

/** An operation: its parameters and its result. */
public class OperationInfo {
    private String name;
    private List<FieldInfo> params;
    private OperationResultInfo output;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FieldInfo> getParams() {
        return params;
    }

    public void setParams(List<FieldInfo> params) {
        this.params = params;
    }

    public OperationResultInfo getOutput() {
        return output;
    }

    public void setOutput(OperationResultInfo output) {
        this.output = output;
    }
}
