package com.vmware.vapi.cis.idtranslation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transformer that appends suffix to the string values that are transformed
 */
public class AppendingTransformer implements DataValueTranslator.Transformer {

    private static final Logger logger = LoggerFactory
            .getLogger(AppendingTransformer.class);
    private String suffix;

    /**
     * Create a transformer which appends the suffix to non-empty values.
     * @param suffix
     *             The suffix to append
     */
    public AppendingTransformer(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public String transform(String stringValue) {
        // Null and empty values are returned unchanged so an unset id never gains a bare suffix.
        // For example, with suffix ":abc", "vm-1" becomes "vm-1:abc" and "" stays "".
        final boolean isEmpty = stringValue == null || stringValue.isEmpty();
        if (logger.isTraceEnabled() && !isEmpty) {
            logger.trace("Adding suffix " + suffix + " to id " + stringValue);
        }
        return isEmpty ? stringValue : stringValue + suffix;
    }


}
