package com.vmware.vapi.endpoint.cis;

import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.metadata.metamodel.Component;
import com.vmware.vapi.metadata.metamodel.ComponentData;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class for getting components from the metamodel service
 */
public class MetamodelServiceHelper {

    /**
     * Get components from the metamodel service
     *
     * @param componentService
     *            metamodel service component implementation
     * @return list of metamodel components
     */
    public static List<ComponentData> getComponents(
            Component componentService) {

        List<ComponentData> result = new LinkedList<>();

        // The $showUnreleasedAPIs flag goes with the list call and with every get call, so each
        // call runs under the same application data. The security context is null.
        HashMap<String, String> appdata = new HashMap<>();
        appdata.put("$showUnreleasedAPIs", "true");
        InvocationConfig invocationConfig = new InvocationConfig(
                new ExecutionContext(
                        new ExecutionContext.ApplicationData(appdata), null));
        // One get call per listed component. The LinkedList keeps the order returned by list.
        for (String component : componentService.list(invocationConfig)) {
            result.add(componentService.get(component, invocationConfig));
        }
        return result;
    }
}
