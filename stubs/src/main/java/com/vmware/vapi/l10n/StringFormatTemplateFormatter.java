/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.l10n;

import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

/** Fills message templates written for String.format ("%s"). */
public class StringFormatTemplateFormatter {

    /** The template with its arguments; the bare template if they don't fit it. */
    public String format(String template, List<String> args, Locale locale) {
        try {
            return String.format(locale, template, args.toArray());
        } catch (IllegalFormatException e) {
            return template;
        }
    }
}
