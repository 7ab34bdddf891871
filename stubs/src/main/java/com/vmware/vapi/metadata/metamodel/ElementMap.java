/* Stand-in for the generated API bindings: only what this project calls. */
package com.vmware.vapi.metadata.metamodel;

import java.util.Map;

/** The elements of an annotation, by name. */
public class ElementMap {
    private Map<String, ElementValue> elements;

    public Map<String, ElementValue> getElements() {
        return elements;
    }

    public void setElements(Map<String, ElementValue> elements) {
        this.elements = elements;
    }
}
