/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.std.errors;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

public class Unauthenticated extends Error {
    private static final long serialVersionUID = 1L;

    private String challenge;

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public Unauthenticated() {
    }

    public Unauthenticated(List<LocalizableMessage> messages, DataValue data) {
        super(messages, data);
    }

    public static final class Builder extends Error.Builder<Unauthenticated> {
        public Builder() {
            super(Unauthenticated.class);
        }

        public Builder(List<LocalizableMessage> messages) {
            super(Unauthenticated.class, messages);
        }
    }
}
