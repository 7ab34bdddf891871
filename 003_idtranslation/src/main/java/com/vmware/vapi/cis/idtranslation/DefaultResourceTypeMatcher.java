package com.vmware.vapi.cis.idtranslation;

import java.util.Collection;

/**
 * Default implementation of a {@link DataValueTranslator.ResourceTypeMatcher}
 */
public class DefaultResourceTypeMatcher implements DataValueTranslator.ResourceTypeMatcher {
    private Collection<String> resources;

    /**
     * Constructor
     * @param resources
     *             The resources to compare against
     */
    public DefaultResourceTypeMatcher(Collection<String> resources) {
        this.resources = resources;
    }

    @Override
    public boolean match(String resourceType) {
        // This is an exact contains lookup with no prefix or case-insensitive matching. The
        // collection is stored by reference, so later changes to it affect matching.
        return resources.contains(resourceType);
    }
}
