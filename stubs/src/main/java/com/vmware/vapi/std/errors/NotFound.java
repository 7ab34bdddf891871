/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.std.errors;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

public class NotFound extends Error {
    private static final long serialVersionUID = 1L;

    public NotFound() {
    }

    public NotFound(List<LocalizableMessage> messages, DataValue data) {
        super(messages, data);
    }

    public static final class Builder extends Error.Builder<NotFound> {
        public Builder() {
            super(NotFound.class);
        }

        public Builder(List<LocalizableMessage> messages) {
            super(NotFound.class, messages);
        }
    }
}
