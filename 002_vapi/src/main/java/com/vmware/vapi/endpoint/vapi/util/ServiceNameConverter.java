package com.vmware.vapi.endpoint.vapi.util;

import com.vmware.vapi.endpoint.log.Logger;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * The class provides functionality for conversions of vAPI naming conventions
 * in order to be homogeneous across the vCLI.
 */
public class ServiceNameConverter {
    private static final Logger LOGGER = Logger
            .get(ServiceNameConverter.class);

    /**
     * The method converts a set of service names provided in camel
     * case separated by underscore into a set with all names lower case and
     * without underscores. In such a way names from vAPI format can be
     * compared to names used vCLI format.
     */
    public Set<String> convertToCliFormat(Set<String> canonicalServiceNames) {
        Validate.notNull(canonicalServiceNames,
                "Input set of canonical service names must not be null.");

        // Distinct inputs can collapse to one name, e.g. "a_b" and "ab", so the result may be
        // smaller than the input.
        Set<String> result = new HashSet<>(canonicalServiceNames.size());
        for (String serviceName : canonicalServiceNames) {
            // replaceAll takes a regex, but "_" has no special meaning there, so every underscore
            // is removed.
            String noUnderscore = serviceName.replaceAll("_", "");
            // The fixed English locale keeps the result independent of the default locale, e.g.
            // "Vm_Power" becomes "vmpower".
            result.add(noUnderscore.toLowerCase(Locale.ENGLISH));
        }

        LOGGER.trace("Internal services canonical names: {0}", result);

        return result;
    }
}
