package com.vmware.vapi.endpoint.diagnostic;

import com.vmware.vapi.endpoint.diagnostic.impl.DiagnosticLoggerImpl;
import com.vmware.vapi.state.StateBuilder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.jmx.export.MBeanExportException;
import org.springframework.jmx.export.MBeanExporter;

/**
 * Registers statistics for each {@link StateBuilder}.
 */
public class StateBuilderDiagnosticRegistrar implements InitializingBean {
   private DiagnosticLoggerImpl diagnosticLogger;
   private MBeanExporter exporter;
   private List<StateBuilder> stateBuilders;
   private DiagnosticHelper diagnosticHelper;

   /**
    * Set the {@link DiagnosticLoggerImpl} for this application. Statistics will be
    * registered with this logger.
    */
   public void setDiagnosticLogger(DiagnosticLoggerImpl diagnosticLogger) {
      this.diagnosticLogger = diagnosticLogger;
   }

   /**
    * Set the {@link MBeanExporter} for this application. This bean registers
    * statistics with JMX.
    *
    * @param exporter The JMX MBeanExporter.
    */
   public void setExporter(MBeanExporter exporter) {
      this.exporter = exporter;
   }

   /**
    * Set the state builders for which statistics will be collected. Statistics
    * will be registered for all supplied builders.
    *
    * @param stateBuilders A set of state builders.
    */
   public void setStateBuilders(List<StateBuilder> stateBuilders) {
      this.stateBuilders = stateBuilders;
   }

   public void setDiagnosticHelper(DiagnosticHelper diagnosticHelper) {
      this.diagnosticHelper = diagnosticHelper;
   }

   /**
    * This must be called on its own, since afterPropertiesSet only checks dependencies. An empty
    * builder list registers nothing.
    */
   public void init() throws MBeanExportException, MalformedObjectNameException {
      for (StateBuilder stateBuilder : stateBuilders) {
         String diagnosticKey =
                 diagnosticHelper.generateBuilderLoggingKey(stateBuilder.name());
         SampledStatisticValue diagnosticValue = new SampledStatisticValue();
         // The counter is registered with the logger before export, so a failed export still
         // leaves it in the logger and stops registration for the remaining builders.
         diagnosticLogger.registerCounter(diagnosticKey, diagnosticValue);
         exporter.registerManagedResource(diagnosticValue,
               new ObjectName(diagnosticKey));
      }
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      // All four fields must be set before initialization.
      for (Field f : this.getClass().getDeclaredFields()) {
         Objects.requireNonNull(f.get(this), f.getName());
      }
   }
}
