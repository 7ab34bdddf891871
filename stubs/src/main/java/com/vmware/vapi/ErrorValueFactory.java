/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi;

import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.ArrayList;
import java.util.List;

/** Builds error values of a given error type from runtime messages. */
public final class ErrorValueFactory {

    private ErrorValueFactory() {
    }

    public static ErrorValue buildErrorValue(String errorType, Message... messages) {
        List<LocalizableMessage> list = new ArrayList<>();
        for (Message message : messages) {
            list.add(new LocalizableMessage.Builder(message.getId(), message.getDefaultMessage(),
                    message.getArgs()).build());
        }
        ErrorValue error = new ErrorValue(errorType);
        error.setField("messages", new TypeConverterImpl().convertToVapi(list));
        error.setField("data", new OptionalValue());
        return error;
    }
}
