/* Stand-in for the management server's service configuration manager (the server is not rebuilt):
 * services register the definitions of their settings with it. */
package standin.mgmt;

import com.vmware.vim.binding.sca.ServiceInstanceContent;
import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The service configuration API at {@value #PATH}: {@code ServiceInstance} gives its content
 * (the configuration manager); {@code ServiceConfigurationManager.setDefinitions} keeps a
 * service's configuration definitions (its property {@code definitions}, by service name) when
 * the call is signed with a token of this server's STS.
 */
final class ScaHandlers {
   static final String PATH = "/sca/sdk";
   private static final String API = "sca";
   private static final String MANAGER = "ServiceConfigurationManager";

   private ScaHandlers() {
   }

   /** The resource names of the definitions a service registered, in its order (none: empty). */
   @SuppressWarnings("unchecked")
   static List<String> resources(ManagementServer ms, String service) {
      List<String> names = new ArrayList<>();
      synchronized (ms.inventory) {
         ConfigurationDefinition[] definitions = ((Map<String, ConfigurationDefinition[]>) ms.inventory
               .get(API, "ConfigManager").props.get("definitions")).get(service);
         for (ConfigurationDefinition definition : definitions == null ? new ConfigurationDefinition[0] : definitions) {
            names.add(definition.resourceName);
         }
      }
      return names;
   }

   static void register(ManagementServer ms, Dispatcher d) {
      ms.inventory.addService(API, "ServiceInstance", "ServiceInstance");
      Inventory.MObj manager = ms.inventory.addService(API, MANAGER, "ConfigManager");
      manager.props.put("definitions", new LinkedHashMap<String, ConfigurationDefinition[]>());
      d.onWithoutSession(API + ":ServiceInstance", "retrieveServiceInstanceContent", c -> {
         ServiceInstanceContent content = new ServiceInstanceContent();
         content.configManager = new ManagedObjectReference(MANAGER, manager.id);
         return content;
      });
      d.onWithoutSession(API + ":" + MANAGER, "setDefinitions", c -> {
         Object valid = c.ms.invoke(c.ms.resolve("vim", "SecurityTokenService", "STS", "validateToken",
               new Object[] { c.token }, null));
         if (c.token == null || !Boolean.TRUE.equals(valid)) {
            throw new InvalidLogin();
         }
         ConfigurationDefinition[] definitions = (ConfigurationDefinition[]) c.arg(1);
         @SuppressWarnings("unchecked")
         Map<String, ConfigurationDefinition[]> all = (Map<String, ConfigurationDefinition[]>) c.target.props
               .get("definitions");
         all.put((String) c.arg(0), definitions);
         StringBuilder names = new StringBuilder();
         for (ConfigurationDefinition definition : definitions) {
            names.append(' ').append(definition.resourceName).append(" (")
                  .append(definition.type.properties == null ? 0 : definition.type.properties.length)
                  .append(" properties)");
         }
         System.out.println("Service configuration of " + c.arg(0) + ":" + names);
         return null;
      });
   }
}
