/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.std.errors;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

public class AlreadyExists extends Error {
    private static final long serialVersionUID = 1L;

    public AlreadyExists() {
    }

    public AlreadyExists(List<LocalizableMessage> messages, DataValue data) {
        super(messages, data);
    }

    public static final class Builder extends Error.Builder<AlreadyExists> {
        public Builder() {
            super(AlreadyExists.class);
        }

        public Builder(List<LocalizableMessage> messages) {
            super(AlreadyExists.class, messages);
        }
    }
}
