/*
 * Registers a SampledStatisticValue for every pair of request phase and operation, on the initial
 * build and again on rebuilds where the state context changed. Each pass reads the products map
 * and the local properties from the state context and does nothing unless diagnostics are enabled.
 * Keys come from DiagnosticHelper, so they use the same format under which DiagnosticApiProvider
 * times calls. Each value is exported over JMX and then registered as a counter with the
 * diagnostic logger. Every setter must be called before afterPropertiesSet, which rejects any null
 * field.
 */
package com.vmware.vapi.endpoint.diagnostic;

import com.vmware.vapi.endpoint.diagnostic.impl.DiagnosticLoggerImpl;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.state.StateUtils;
import com.vmware.vapi.metadata.ComponentInfoResult;
import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.rest.configuration.LookupDataFactory;
import com.vmware.vapi.state.StateBuilder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jmx.export.MBeanExportException;
import org.springframework.jmx.export.MBeanExporter;

/**
 * Register a {@link SampledStatisticValue} to collect timing information on
 * each operation in the application.
 */
public class DiagnosticStateBuilder implements StateBuilder {
   private final static String DIAGNOSTICS_ENABLED = "diagnostics.enabled";
   private final static Logger LOGGER = Logger.get(DiagnosticStateBuilder.class);
   private MBeanExporter exporter;
   private LookupDataFactory lookupDataFactory;
   private List<String> requestPhases;
   private StateUtils stateUtils;
   private DiagnosticLoggerImpl diagnosticLogger;
   private DiagnosticHelper diagnosticHelper;

   @Override
   public void buildInitial(GenericApplicationContext stateBeansContext)
         throws Exception {
      // Both beans must exist in the state context, because getBean throws when a name is missing.
      Map<String, ComponentInfoResult> products = stateBeansContext.getBean("productsMap", Map.class);
      Properties localProperties = stateBeansContext.getBean("localProperties", Properties.class);
      updateJmxCounters(products, localProperties);
   }

   @Override
   public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext) throws Exception {
      // An unchanged context skips re-registration entirely.
      if (!stateUtils.contextChanged(stateBeansContext, active)) {
         return RebuildResult.NONE;
      }
      Map<String, ComponentInfoResult> products = stateBeansContext.getBean("productsMap", Map.class);
      Properties localProperties = stateBeansContext.getBean("localProperties", Properties.class);
      updateJmxCounters(products, localProperties);

      // NONE is returned even after the counters are re-registered.
      return RebuildResult.NONE;
   }

   @Override
   public String name() {
      // If this builder is in StateBuilderDiagnosticRegistrar's list, its own timing key becomes
      // vApiEndpoint.builder:builder=diagnostic-state-builder.
      return "diagnostic-state-builder";
   }

   /**
    * Set the MBeanExporter to be used by this class. This must be set in
    * production as this class will register counters with that repository.
    *
    * @param exporter exporter for the component.
    */
   public void setExporter(MBeanExporter exporter) {
      this.exporter = exporter;
   }

   public void setLookupDataFactory(LookupDataFactory lookupDataFactory) {
      this.lookupDataFactory = lookupDataFactory;
   }

   public void setStateUtils(StateUtils stateUtils) {
      this.stateUtils = stateUtils;
   }

   public void setRequestPhases(List<String> requestPhases) {
      this.requestPhases = requestPhases;
   }

   public void setDiagnosticLogger(DiagnosticLoggerImpl diagnosticLogger) {
      this.diagnosticLogger = diagnosticLogger;
   }

   public void setDiagnosticHelper(DiagnosticHelper diagnosticHelper) {
      this.diagnosticHelper = diagnosticHelper;
   }

   //
   // Internal implementation.
   //
   private void updateJmxCounters(Map<String, ComponentInfoResult> products,
         Properties localProperties)
         throws MBeanExportException, MalformedObjectNameException,
         NullPointerException {
      // The flag comes from the state's properties, so turning it on takes effect only when a
      // rebuild sees a changed context.
      if (!isEnabled(localProperties)) {
         LOGGER.debug("Diagnostics is disabled... skipping.");
         return;
      }
      Map<String, OperationInfo> methods = lookupDataFactory
            .createMethodInfoMap(products);
      // Each phase is paired with each operation, so 2 phases and 3 operations give 6 values,
      // named like vApiEndpoint.performance:service=S,method=M,phase=P.
      for (String interposer : requestPhases) {
         for (OperationInfo methodInfo : methods.values()) {
            String objectName = diagnosticHelper.generateOperationLoggingKey(
                    interposer, methodInfo.getServiceIdentifier(),
                    methodInfo.getIdentifier());
            try {
               SampledStatisticValue managedResource =
                     new SampledStatisticValue();
               // A MalformedObjectNameException is not caught here, so it aborts the loop and
               // skips any key not yet handled.
               exporter.registerManagedResource(managedResource,
                     new ObjectName(objectName));
               // This runs after the export, so a swallowed MBeanExportException also keeps that
               // key out of the logger.
               diagnosticLogger.registerCounter(objectName, managedResource);
            }
            catch (MBeanExportException e) {
               // Registration failures are ignored.
            }
         }
      }
   }

   private boolean isEnabled(Properties localProperties) {
      // A missing property parses as false, and only "true" in any letter case enables
      // diagnostics.
      return Boolean.parseBoolean(localProperties.getProperty(DIAGNOSTICS_ENABLED));
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      // The field name becomes the exception message, so a missing injection fails at startup and
      // names the unset field.
      for (Field f : this.getClass().getDeclaredFields()) {
         Objects.requireNonNull(f.get(this), f.getName());
      }
   }
}
