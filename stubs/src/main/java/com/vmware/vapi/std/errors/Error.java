/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.std.errors;

import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The standard error every other standard error extends: messages and optional data. Its data
 * value is an ErrorValue named after the class in snake case (e.g. com.vmware.vapi.std.errors.not_found),
 * made by the one reflective converter, which also turns it back into this class.
 */
public class Error extends ApiError {
    private static final long serialVersionUID = 1L;
    private List<LocalizableMessage> messages = new ArrayList<>();
    private DataValue data;

    public Error() {
    }

    public Error(List<LocalizableMessage> messages, DataValue data) {
        setMessages(messages);
        this.data = data;
    }

    public List<LocalizableMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<LocalizableMessage> messages) {
        this.messages = messages == null ? new ArrayList<>() : messages;
    }

    public DataValue getData() {
        return data;
    }

    public void setData(DataValue data) {
        this.data = data;
    }

    @Override
    public String getMessage() {
        StringBuilder text = new StringBuilder(getClass().getSimpleName());
        for (LocalizableMessage message : messages) {
            text.append(": ").append(message.getDefaultMessage());
        }
        return text.toString();
    }

    @Override
    public ErrorValue _getDataValue() {
        return (ErrorValue) new TypeConverterImpl().convertToVapi(this);
    }

    /** Builds errors of one class with messages and data; each error's Builder names its class. */
    public static class Builder<E extends Error> {
        private final Class<E> type;
        private List<LocalizableMessage> messages = new ArrayList<>();
        private DataValue data;

        protected Builder(Class<E> type) {
            this.type = type;
        }

        protected Builder(Class<E> type, List<LocalizableMessage> messages) {
            this(type);
            setMessages(messages);
        }

        public Builder<E> setMessages(List<LocalizableMessage> messages) {
            this.messages = messages;
            return this;
        }

        public Builder<E> setData(DataValue data) {
            this.data = data;
            return this;
        }

        public E build() {
            try {
                E error = type.getConstructor().newInstance();
                error.setMessages(messages);
                error.setData(data);
                return error;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
