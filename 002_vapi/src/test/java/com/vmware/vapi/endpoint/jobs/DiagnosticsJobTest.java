package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

/** E13: a call is counted per operation over JMX and written to the access and request-duration logs. */
class DiagnosticsJobTest {

   @Test
   void aCallIsCountedAndLogged() throws Exception {
      StartedEndpoint endpoint = StartedEndpoint.get();
      String session = endpoint.login();
      String opId = "e13-" + System.nanoTime();
      try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(
            "service:jmx:rmi:///jndi/rmi://localhost:" + endpoint.jmxPort + "/jmxrmi"))) {
         MBeanServerConnection server = jmx.getMBeanServerConnection();
         ObjectName counter = new ObjectName(
               "vApiEndpoint.performance:service=com.vmware.vcenter.vm.power,method=get,phase=remoteCall");
         long before = ((Number) server.getAttribute(counter, "Count")).longValue();
         String call = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"invoke\",\"params\":{\"serviceId\":"
               + "\"com.vmware.vcenter.vm.power\",\"operationId\":\"get\",\"input\":{\"vm\":\"vm-21\"},\"ctx\":{\"appCtx\":"
               + "{\"opId\":\"" + opId + "\"},\"securityCtx\":" + StartedEndpoint.sessionCtx(session) + "}}}";
         JsonNode answer = endpoint.rpc("/api", call.getBytes(StandardCharsets.UTF_8));
         assertTrue(answer.has("output"), answer.toString());
         assertEquals(before + 1, ((Number) server.getAttribute(counter, "Count")).longValue());
      }
      assertTrue(waitForLine(Paths.get("target/logs/access.log"),
            "Invoking operation get from service com.vmware.vcenter.vm.power with id " + opId));
      assertTrue(waitForLine(Paths.get("target/logs/request-duration.log"),
            "Request to service: com.vmware.vcenter.vm.power, operation: get took"));
   }

   /** Whether the log file has a line with the text within a few seconds. */
   private static boolean waitForLine(Path log, String text) throws Exception {
      long deadline = System.currentTimeMillis() + 5000;
      do {
         if (Files.exists(log) && new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains(text)) {
            return true;
         }
         Thread.sleep(100);
      } while (System.currentTimeMillis() < deadline);
      return false;
   }
}
