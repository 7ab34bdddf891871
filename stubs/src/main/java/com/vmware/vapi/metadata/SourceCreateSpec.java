/* Stand-in for the generated API bindings: the fields every metadata kind's SourceTypes.CreateSpec shares. */
package com.vmware.vapi.metadata;

import java.net.URI;

/**
 * A new metadata source: a file by path, or a remote provider by address.
 */
public class SourceCreateSpec {
    private String description;
    private SourceType type;
    private String filepath;
    private URI address;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SourceType getType() {
        return type;
    }

    public void setType(SourceType type) {
        this.type = type;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public URI getAddress() {
        return address;
    }

    public void setAddress(URI address) {
        this.address = address;
    }
}
