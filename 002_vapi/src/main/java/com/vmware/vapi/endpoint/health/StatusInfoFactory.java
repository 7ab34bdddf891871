/*
 * Builds StatusInfo values that carry exactly one localizable message. The message holds the key,
 * text resolved from the injected resource bundle, and the arguments stringified and keyed by
 * position. Every status built is also logged at INFO. A resource bundle must be set before the
 * first create call.
 */
package com.vmware.vapi.endpoint.health;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.binding.cis.cm.monitor.HealthStatus;
import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class StatusInfoFactory {
    /**
     * Shared empty GREEN instance returned by several providers; it is one object, so its message
     * array must not be modified.
     */
    public static final StatusInfo STATUS_GREEN = new StatusInfo(HealthStatus.Code.GREEN, new LocalizableMessage[0]);
    private static final Logger LOGGER = Logger.get(StatusInfoFactory.class);
    private ResourceBundle resourceBundle;

    public StatusInfoFactory() {
    }

    public StatusInfo createStatusInfo(HealthStatus.Code code, String key, Object... args) {
        LocalizableMessageImpl localizableMessage = new LocalizableMessageImpl();
        localizableMessage.setKey(key);

        // Resolves the text before logging so the log line shows the final message rather than the
        // key.
        String localizedMessage = getLocalizedMessage(key, args);
        LOGGER.info("HEALTH {0} {1}", code, localizedMessage);
        localizableMessage.setMessage(localizedMessage);

        List<KeyAnyValue> argsKeyValue = new ArrayList<>(args.length);
        // Arguments are keyed by index: args ("db", 5, null) become keys "0", "1", "2" with values
        // "db", "5" and "null", since String.valueOf turns null into that text.
        for (int i = 0; i < args.length; i++) {
            KeyAnyValueImpl item = new KeyAnyValueImpl();
            item.setKey(Integer.toString(i));
            item.setValue(String.valueOf(args[i]));
            argsKeyValue.add(item);
        }
        localizableMessage.setArg(argsKeyValue.toArray(new KeyAnyValue[0]));

        LocalizableMessage[] messages = { localizableMessage };
        return new StatusInfo(code, messages);
    }

    private String getLocalizedMessage(String key, Object... args) {
        // A missing key does not throw: it logs a warning and returns placeholder text that
        // contains the key, so the status is still produced.
        if (resourceBundle.containsKey(key)) {
            String template = resourceBundle.getString(key);
            // MessageFormat fills {0}-style placeholders from args; a single quote in the template
            // escapes text.
            return MessageFormat.format(template, args);
        } else {
            LOGGER.warn("Failed to find message for key {0}", key);
            return String.format("XXX Missing resource string: %s", key);
        }
    }

    /**
     * Not null-checked; a bundle left unset surfaces as a NullPointerException on the first
     * createStatusInfo.
     */
    public void setResourceBundle(ResourceBundle bundle) {
        this.resourceBundle = bundle;
    }
}
