/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata.metamodel;

import java.util.Map;

/** What an operation returns, with its annotations. */
public class OperationResultInfo {
    private Type type;
    private Map<String, ElementMap> metadata;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Map<String, ElementMap> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, ElementMap> metadata) {
        this.metadata = metadata;
    }
}
