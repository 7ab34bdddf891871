package com.vmware.vapi.endpoint.cis.idtranslation;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.metadata.metamodel.ComponentData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * Filters vAPI component metadata based on different lists.
 *
 */
public class IdTranslationComponentFilter {

    private static final Logger LOGGER = Logger.get(IdTranslationComponentFilter.class);

    /**
     * Filter component metadata based components list.
     *
     * @param componentsToKeep comma separated list of components to keep
     * @param components list of components
     * @return list of filtered components.
     */
    public List<ComponentData> filter(String componentsToKeep, List<ComponentData> components) {
        List<ComponentData> result = new ArrayList<>(components.size());
        Set<String> componentsToKeepList = componentsToKeep != null ? new HashSet<>(Arrays.asList(componentsToKeep.split(","))) : Collections.<String> emptySet();
        for (ComponentData componentInfo : components) {
            if (componentsToKeepList.contains(componentInfo.getInfo().getName())) {
                LOGGER.debug("Id translation will be performed for component {0}.", componentInfo.getInfo().getName());
                result.add(componentInfo);
            } else {
                LOGGER.debug("Filtering component {0}", componentInfo.getInfo().getName());
            }
        }
        return result;
    }
}
