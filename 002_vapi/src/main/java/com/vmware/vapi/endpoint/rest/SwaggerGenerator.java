/*
 * Regenerates the API Explorer swagger files as part of state building. The initial build always
 * runs the generator. A rebuild runs it only when the productsMap bean differs between the active
 * factory and the new state, or when the API Explorer filtering flag has flipped. Each run reads
 * its settings from the new state's propertiesHelper, finds the local metadata and REST-navigation
 * URLs among the configured HTTP endpoints, and runs an APIExplorerAutomationTask on the current
 * thread.
 */
package com.vmware.vapi.endpoint.rest;

import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.http.HttpEndpointSettings;
import com.vmware.vapi.endpoint.http.HttpService;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.state.StateBuilder;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.GenericApplicationContext;

/**
 * State builder to invoke a python script to generate
 * swagger files for API Explorer.
 */
public class SwaggerGenerator implements StateBuilder {
   private final static Logger LOGGER = Logger.get(SwaggerGenerator.class);

   private HealthStatusCollector collector;

   private ExecutorService apiExplorerExecutorService;

   /**
    * Service ids handed to the script after its -ars flag.
    */
   private Set<String> autoRestServices;

   @Override
   public void buildInitial(GenericApplicationContext stateBeansContext) throws Exception {
      LOGGER.debug("buildInitial()");
      runSwaggerGenerator(stateBeansContext);
      LOGGER.debug("buildInitial finished.");
   }

   @Override
   public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext) throws Exception {
      if (needsRebuild(active, stateBeansContext)) {
         LOGGER.debug("Change detected. Swagger files will be regenerated.");
         runSwaggerGenerator(stateBeansContext);
      } else {
         LOGGER.debug("No Change detected. Swagger files will not be regenerated.");
      }

      return RebuildResult.NONE;
   }

   /* package */ boolean needsRebuild(BeanFactory active, GenericApplicationContext stateBeansContext) {
      // Either check alone triggers regeneration. metadataChanged runs first, and when it is true
      // the property check is skipped.
      return (metadataChanged(active, stateBeansContext)
            || generatorPropertiesChanged(active, stateBeansContext));
   }

   /* package */ boolean metadataChanged(BeanFactory active, GenericApplicationContext stateBeansContext) {
      Object activeProducts = active.getBean("productsMap");
      Object newProducts = stateBeansContext.getBean("productsMap");

      // Two null maps count as unchanged, and a map appearing where there was null counts as
      // changed; otherwise equals decides.
      if (activeProducts == null) {
         if (newProducts == null) {
            return false;
         }
         return true;
      }

      return !activeProducts.equals(newProducts);
   }

   /* package */ boolean generatorPropertiesChanged(BeanFactory active, GenericApplicationContext stateBeansContext) {
      PropertiesConfigurationHelper oldPropHelper = active.getBean("propertiesHelper", PropertiesConfigurationHelper.class);
      PropertiesConfigurationHelper currentPropHelper = stateBeansContext.getBean("propertiesHelper", PropertiesConfigurationHelper.class);

      // Only the filtering flag is compared, so a changed script location or output directory
      // alone does not regenerate the files.
      if (oldPropHelper.getAPIExplorerEnableFiltering() != currentPropHelper.getAPIExplorerEnableFiltering()) {
         LOGGER.debug("Internal API filtering has been flipped to - {0}", currentPropHelper.getAPIExplorerEnableFiltering());
         return true;
      }

      return false;
   }

   @Override
   public String name() {
      return "swagger-generator";
   }

   /* package */ void runSwaggerGenerator(GenericApplicationContext stateBeansContext) {
      // Settings come from the new state, not the active one, so a run after a flag flip uses the
      // new value.
      PropertiesConfigurationHelper configurationHelper = stateBeansContext.getBean("propertiesHelper", PropertiesConfigurationHelper.class);
      boolean enableFiltering = configurationHelper.getAPIExplorerEnableFiltering();
      String apiExplorerScriptLocation = configurationHelper.getAPIExplorerScriptLocation();
      String scriptOutputDirectory = configurationHelper.getAPIExplorerScriptOutputDirectory();

      String metadataUrl = null;
      String restNavigationUrl = null;

      // The map is used unchecked, and its values are taken to be HttpEndpointSettings.
      Map<String, HttpEndpointSettings> httpEndpoints = stateBeansContext.getBean("httpSettings", Map.class );
      for (Map.Entry<String, HttpEndpointSettings> endpointPair: httpEndpoints.entrySet()) {
         HttpEndpointSettings endpoint = endpointPair.getValue();
         for (HttpService service : endpoint.getServices()) {
            // Only getting the local URLS for the APIs.
            if (service.getType() != HttpService.Type.PROXY) {
               continue;
            }
            // The public REST servlet supplies the REST-navigation URL and the public vapi servlet
            // supplies the metadata URL; any other servlet name is ignored.
            String servletName = service.getServletName();
            if (servletName.equals(RestBuilder.REST_SERVLET_PUBLIC_KEY)) {
               restNavigationUrl = endpoint.determineLocalUrl(service);
            } else if (servletName.equals("vapi-servlet-public")) {
               metadataUrl = endpoint.determineLocalUrl(service);
            }
            // The break ends only this endpoint's service loop, and later endpoints are still
            // scanned. If no matching service exists, the URL stays null and is passed on as null.
            if (metadataUrl != null && restNavigationUrl != null) {
               break;
            }
         }
      }

      APIExplorerAutomationTask apiExplorerAutomationTask = new APIExplorerAutomationTask(apiExplorerExecutorService,
                                                                                             collector,
                                                                                             enableFiltering,
                                                                                             apiExplorerScriptLocation,
                                                                                             scriptOutputDirectory,
                                                                                             metadataUrl,
                                                                                             restNavigationUrl,
                                                                                             autoRestServices);

      // run is called directly rather than submitted, so buildInitial or rebuild blocks until the
      // script finishes or its five-minute limit expires; only output draining uses the executor.
      apiExplorerAutomationTask.run();
   }

   public void setCollector(HealthStatusCollector collector) {
      this.collector = collector;
   }

   public void setApiExplorerExecutorService(ExecutorService executorService) {
      this.apiExplorerExecutorService = executorService;
   }

   public void setAutoRestServices(Set<String> autoRestServices) {
      this.autoRestServices = autoRestServices;
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      // Each declared field, including the static logger, must be non-null once Spring has set the
      // properties, or startup fails naming that field.
      for (Field f : getClass().getDeclaredFields()) {
         Objects.requireNonNull(f.get(this), f.getName());
      }
   }
}
