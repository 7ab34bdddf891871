/*
 * Checks two start-up paths of ApiEndpointServer: launched in a child JVM without configuration it
 * must exit with status 2 within 60 seconds, and a non-numeric startTimeout property must make
 * getStartTimeout fall back to 3600000 ms.
 */
package com.vmware.vapi.endpoint.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ApiEndpointServerTest {

   @Test
   void exitsWithStatusTwoWithoutConfig() throws Exception {
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            ApiEndpointServer.class.getName()).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      assertTrue(process.waitFor(60, TimeUnit.SECONDS));
      assertEquals(2, process.exitValue());
   }

   @Test
   void badStartTimeoutFallsBackToDefault() {
      System.setProperty("startTimeout", "soon");
      try {
         // 3600000 ms is 60 × 60 × 1000, which is one hour.
         assertEquals(3600000L, ApiEndpointServer.getStartTimeout());
      } finally {
         // Clearing the property in finally keeps the bad value from leaking into other tests in
         // the same JVM.
         System.clearProperty("startTimeout");
      }
   }
}
