/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.std.errors;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

public class ResourceBusy extends Error {
    private static final long serialVersionUID = 1L;

    public ResourceBusy() {
    }

    public ResourceBusy(List<LocalizableMessage> messages, DataValue data) {
        super(messages, data);
    }

    public static final class Builder extends Error.Builder<ResourceBusy> {
        public Builder() {
            super(ResourceBusy.class);
        }

        public Builder(List<LocalizableMessage> messages) {
            super(ResourceBusy.class, messages);
        }
    }
}
