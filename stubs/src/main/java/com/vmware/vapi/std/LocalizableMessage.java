/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.std;

import com.vmware.vapi.bindings.Structure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A message with an id, an English text and its arguments. */
public class LocalizableMessage implements Serializable, Structure {
    private static final long serialVersionUID = 1L;
    private String id;
    private String defaultMessage;
    private List<String> args = new ArrayList<>();

    public LocalizableMessage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    public void setDefaultMessage(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    public List<String> getArgs() {
        return args;
    }

    public void setArgs(List<String> args) {
        this.args = args;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocalizableMessage)) {
            return false;
        }
        LocalizableMessage m = (LocalizableMessage) o;
        return Objects.equals(id, m.id) && Objects.equals(defaultMessage, m.defaultMessage)
                && Objects.equals(args, m.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, defaultMessage, args);
    }

    @Override
    public String toString() {
        return id + ": " + defaultMessage;
    }

    public static final class Builder {
        private final LocalizableMessage message = new LocalizableMessage();

        /**
         * This stub's builder takes a list of any objects and stores each as its String.valueOf
         * text, so a null argument becomes "null"; the public bindings' builder takes the
         * arguments as a list of strings.
         */
        public Builder(String id, String defaultMessage, List<?> args) {
            message.setId(id);
            message.setDefaultMessage(defaultMessage);
            List<String> strings = new ArrayList<>();
            for (Object arg : args) {
                strings.add(String.valueOf(arg));
            }
            message.setArgs(strings);
        }

        public LocalizableMessage build() {
            return message;
        }
    }
}
