/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi;

import java.util.Arrays;
import java.util.List;

/** A runtime message: id, English text and arguments. */
public class Message {
    private final String id;
    private final String defaultMessage;
    private final String[] args;

    public Message(String id, String defaultMessage, String... args) {
        this.id = id;
        this.defaultMessage = defaultMessage;
        this.args = args.clone();
    }

    public String getId() {
        return id;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    public List<String> getArgs() {
        return Arrays.asList(args);
    }

    @Override
    public String toString() {
        return id + ": " + defaultMessage;
    }
}
