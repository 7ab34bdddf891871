/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings;

import com.vmware.vapi.l10n.StringFormatTemplateFormatter;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/** Builds localizable messages whose English text comes from a bundle template. */
public class LocalizableMessageFactory {
    private final ResourceBundle bundle;
    private final StringFormatTemplateFormatter formatter;

    public LocalizableMessageFactory(ResourceBundle bundle, StringFormatTemplateFormatter formatter) {
        this.bundle = bundle;
        this.formatter = formatter;
    }

    /** A message with the bundle's text for the id; an unknown id gives the id itself as text. */
    public LocalizableMessage getLocalizableMessage(String id, Object... args) {
        List<String> strings = new ArrayList<>();
        for (Object arg : args) {
            strings.add(String.valueOf(arg));
        }
        String text = bundle != null && bundle.containsKey(id)
                ? formatter.format(bundle.getString(id), strings, Locale.US) : id;
        return new LocalizableMessage.Builder(id, text, strings).build();
    }
}
