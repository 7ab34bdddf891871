package com.vmware.vapi.cis.idtranslation;

import org.apache.commons.lang.StringUtils;

/**
 * Transformer that trims a particular value from the string values that are transformed
 */
public class TrimTransformer implements DataValueTranslator.Transformer {
    private String valueToTrim;

    /**
     * Create a TrimTransformer which will trim the specified string from all string values
     *
     * @param valueToTrim The string to trim from the string value
     */
    public TrimTransformer(String valueToTrim) {
        this.valueToTrim = valueToTrim;
    }

    @Override
    public String transform(String stringValue) {
        // The text is removed only when it is the exact ending. Other values pass through
        // unchanged, and null input returns null.
        return StringUtils.removeEnd(stringValue, valueToTrim);
    }
}
