/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Builds messages from a bundle whose texts use MessageFormat ("{0}"). The static form reads the
 * optional bundle {@value #DEFAULT_BUNDLE}. An id the bundle lacks gives the id and its arguments as text.
 */
public class MessageFactory {
    public static final String DEFAULT_BUNDLE = "com.vmware.vapi.messages";
    private final ResourceBundle bundle;

    public MessageFactory() {
        this(loadBundle(DEFAULT_BUNDLE));
    }

    public MessageFactory(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public MessageFactory(String bundleName) {
        this(loadBundle(bundleName));
    }

    public Message buildMessage(String id, String... args) {
        String text;
        if (bundle != null && bundle.containsKey(id)) {
            text = MessageFormat.format(bundle.getString(id), (Object[]) args);
        } else {
            text = args.length == 0 ? id : id + " " + String.join(", ", args);
        }
        return new Message(id, text, args);
    }

    public static Message getMessage(String id, String... args) {
        return new MessageFactory().buildMessage(id, args);
    }

    private static ResourceBundle loadBundle(String name) {
        try {
            return ResourceBundle.getBundle(name);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
