/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.l10n;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

/**
 * Fills message templates: String.format ones ("%s"), and the shim bundles' ones with numbered
 * arguments ("{0}").
 */
public class StringFormatTemplateFormatter {

    /** The template with its arguments; the bare template if they don't fit it. */
    public String format(String template, List<String> args, Locale locale) {
        try {
            if (template.contains("{0")) {
                return new MessageFormat(template, locale).format(args.toArray());
            }
            return String.format(locale, template, args.toArray());
        } catch (IllegalArgumentException e) {
            return template;
        }
    }
}
