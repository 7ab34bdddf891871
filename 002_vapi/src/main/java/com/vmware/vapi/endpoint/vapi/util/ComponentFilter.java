/*
 * Returns the components whose identifier is not in a given collection of internal identifiers,
 * keeping their input order. Both arguments are required, and an empty internal collection returns
 * every component as a new list.
 */
package com.vmware.vapi.endpoint.vapi.util;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.metadata.ComponentInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class ComponentFilter {
    private static final Logger LOGGER = Logger.get(ComponentFilter.class);

    public Collection<ComponentInfo> filter(
            Collection<ComponentInfo> components,
            Collection<String> internalComponents) {
        if (components == null) {
            LOGGER.error("Collection of components must not be null.");
            throw new IllegalArgumentException(
                    "Collection of components must not be null.");
        }

        if (internalComponents == null) {
            LOGGER.error("Collection of internal components must not be null.");
            throw new IllegalArgumentException(
                    "Collection of internal components must not be null.");
        }

        // With nothing to hide, the loop is skipped, but a copy is still returned, so callers can
        // change the result without touching the input.
        if (internalComponents.size() == 0) {
            LOGGER.trace("No internal components provided. Nothing to filter out.");
            return new ArrayList<>(components);
        }

        // Copying into a hash set makes each membership check a hash lookup instead of a scan of
        // the collection.
        Set<String> internalDeduped = new HashSet<>(internalComponents);
        LinkedList<ComponentInfo> result = new LinkedList<ComponentInfo>();
        for (ComponentInfo component : components) {
            String identifier = component.getIdentifier();
            // For example, with internal identifiers a and b, the components a, c, b give a result
            // holding only c.
            if (internalDeduped.contains(identifier)) {
                LOGGER.trace(
                        "Component {0} is internal. Will be hidden.",
                        identifier);
                continue;
            }

            LOGGER.trace("Component {0} is public.", identifier);
            result.add(component);
        }

        return result;
    }
}
