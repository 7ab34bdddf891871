/* Stand-in for the management server's service configuration service (the server is not
 * rebuilt): it keeps the configuration definitions that services register with it. */
package standin.mgmt;

import com.vmware.vim.binding.sca.ServiceInstanceContent;
import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * At {@value #PATH} (API "sca"): {@code ServiceInstance.retrieveServiceInstanceContent} names the
 * configuration manager, whose {@code setDefinitions} replaces a service's definitions; the call
 * must be signed with a token of this server's STS.
 */
final class ScaHandlers {
   static final String PATH = "/sca/sdk";
   private static final String API = "sca";
   private static final String MANAGER = "ServiceConfigurationManager";
   private static final String MANAGER_ID = "ServiceConfigManager";
   private static final String DEFINITIONS = "definitions";

   private ScaHandlers() {
   }

   static void register(ManagementServer ms, Dispatcher d) {
      ms.inventory.addService(API, "ServiceInstance", "ServiceInstance");
      ms.inventory.addService(API, MANAGER, MANAGER_ID);
      d.onWithoutSession("sca:ServiceInstance", "retrieveServiceInstanceContent", c -> {
         ServiceInstanceContent content = new ServiceInstanceContent();
         content.configManager = new ManagedObjectReference(MANAGER, MANAGER_ID);
         return content;
      });
      d.onWithoutSession("sca:" + MANAGER, "setDefinitions", ScaHandlers::setDefinitions);
   }

   /** The resource names of the definitions a service registered, in its order (none: empty). */
   @SuppressWarnings("unchecked")
   static List<String> resources(ManagementServer ms, String service) {
      List<String> names = new ArrayList<>();
      synchronized (ms.inventory) {
         Map<String, List<ConfigurationDefinition>> all = (Map<String, List<ConfigurationDefinition>>)
               ms.inventory.get(API, MANAGER_ID).props.get(DEFINITIONS);
         if (all != null && all.containsKey(service)) {
            for (ConfigurationDefinition definition : all.get(service)) {
               names.add(definition.resourceName);
            }
         }
      }
      return names;
   }

   @SuppressWarnings("unchecked")
   private static Object setDefinitions(Dispatcher.Call c) throws Exception {
      Dispatcher.Call check = c.ms.resolve("vim", "SecurityTokenService", "STS", "validateToken",
            new Object[] { c.token }, null);
      if (c.token == null || !Boolean.TRUE.equals(c.ms.invoke(check))) {
         throw new NotAuthenticated();
      }
      String service = (String) c.arg(0);
      ConfigurationDefinition[] definitions = (ConfigurationDefinition[]) c.arg(1);
      Map<String, List<ConfigurationDefinition>> all = (Map<String, List<ConfigurationDefinition>>)
            c.target.props.computeIfAbsent(DEFINITIONS, k -> new TreeMap<>());
      all.put(service, definitions == null ? Collections.emptyList() : new ArrayList<>(Arrays.asList(definitions)));
      List<String> resources = new ArrayList<>();
      for (ConfigurationDefinition definition : all.get(service)) {
         resources.add(definition.resourceName + " (" + definition.type.properties.length + " properties)");
      }
      System.out.println("Service configuration of " + service + ": " + resources);
      return null;
   }
}
