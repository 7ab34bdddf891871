/*
 * Makes one authenticated REST call for the power state of vm-21 and requires it to succeed. Then
 * it checks that the shared job log gains the slow-operation line naming that service and
 * operation.
 */
package com.vmware.vapi.endpoint.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** E13: calls slower than the configured threshold (0 ms in StartedEndpoint) are in the request-duration log. */
class DiagnosticsJobTest {

   @Test
   void aCallOverTheDurationThresholdIsLogged() throws Exception {
      StartedEndpoint endpoint = StartedEndpoint.get();
      String session = endpoint.login();
      assertEquals(200, endpoint.send("GET", "/api/vcenter/vm/vm-21/power", null,
            StartedEndpoint.SESSION_HEADER, session).statusCode());
      String line = "Slow operation. Request to service: com.vmware.vcenter.vm.power, operation: get took";
      // Polls every 100 ms for up to 5 s. The last assertion reads the file once more, so a line
      // written right at the deadline still passes.
      long deadline = System.currentTimeMillis() + 5000;
      while (!new String(Files.readAllBytes(Paths.get("target/endpoint-jobs.log")), StandardCharsets.UTF_8).contains(line)
            && System.currentTimeMillis() < deadline) {
         Thread.sleep(100);
      }
      assertTrue(new String(Files.readAllBytes(Paths.get("target/endpoint-jobs.log")), StandardCharsets.UTF_8).contains(line));
   }
}
