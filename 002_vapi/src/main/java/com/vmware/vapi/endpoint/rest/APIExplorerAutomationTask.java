/*
 * Runs an external generator script as a child process and reports the outcome to the health
 * collector. run builds the command line from the constructor values and starts the process with
 * stderr merged into stdout. It hands draining of that output to the shared executor, then blocks
 * the calling thread in waitFor for up to five minutes. A non-zero exit code, an I/O failure while
 * reading output, or an exception during start or wait marks health yellow; a timeout only logs
 * and destroys the process.
 */
package com.vmware.vapi.endpoint.rest;

import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.SystemUtils;

/**
 * Task to invoke a script to generate API Explorer files
 */
public class APIExplorerAutomationTask implements Runnable {
   private static final Logger LOGGER = Logger.get(
         APIExplorerAutomationTask.class);

   private static final String METADATA_URL_ARGUMENT = "-m";
   private static final String REST_NAVIGATION_URL_ARGUMENT = "-rn";
   private static final String OUTPUT_DIRECTORY_ARGUMENT = "-o";

   private String scriptLocation;
   private String scriptOutputDirectory;
   private HealthStatusCollector collector;
   private ExecutorService apiExplorerExecutorService;
   private String metadataUrl;
   private String restNavigationUrl;
   private Set<String> autoRestServices;
   private boolean enableFiltering;

   private static boolean IS_OS_WINDOWS = SystemUtils.IS_OS_WINDOWS;

   public APIExplorerAutomationTask(ExecutorService apiExplorerExecutorService,
                                    HealthStatusCollector collector,
                                    boolean enableFiltering,
                                    String apiexplorerScriptLocation,
                                    String apiexplorerScriptOutputDirectory,
                                    String metadataUrl,
                                    String restNavigationUrl,
                                    Set<String> autoRestServices) {
      this.collector = collector;
      this.enableFiltering = enableFiltering;
      this.scriptLocation = apiexplorerScriptLocation;
      this.scriptOutputDirectory = apiexplorerScriptOutputDirectory;
      this.apiExplorerExecutorService = apiExplorerExecutorService;
      this.metadataUrl = metadataUrl;
      this.restNavigationUrl = restNavigationUrl;
      this.autoRestServices = autoRestServices;
   }

   /**
    * Builds the argument vector, wrapper first. For example, on Linux with script /x/gen.py and
    * filtering on, the result is /x/gen.sh /x/gen.py -m metadataUrl -rn restNavigationUrl -o
    * outputDir -oas=2 --fetch-authentication-metadata --deprecate-slash-rest -ars id1 id2.
    */
   private String[] buildCommandToExecutePythonWrapper() {
      List<String> command = new ArrayList<String>();

      // Run the wrapper batch/shell script with the same name instead of the python script
      if (IS_OS_WINDOWS) {
         // String.replace swaps every ".py" in the path, not only the extension, to form the
         // wrapper's name.
         command.add(scriptLocation.replace(".py", ".bat"));
      } else {
         command.add(scriptLocation.replace(".py", ".sh"));
      }

      // Add in python + script name to execute. The command list will now look like this - script.sh script.py
      command.add(scriptLocation);

      // Add metadata Url from which swagger files will be generated.
      command.add(METADATA_URL_ARGUMENT);
      command.add(metadataUrl);

      // Add REST-navigation Url
      command.add(REST_NAVIGATION_URL_ARGUMENT);
      command.add(restNavigationUrl);

      // Add output directory
      command.add(OUTPUT_DIRECTORY_ARGUMENT);
      command.add(scriptOutputDirectory);

      // Generate swagger files with OpenApi version 2.0
      command.add("-oas=2");

      // Fetch authentication metadata
      command.add("--fetch-authentication-metadata");

      if (!enableFiltering) {
         command.add("--show-unreleased");
      }

      // Deprecate the slash REST API paths.
      command.add("--deprecate-slash-rest");

      // Add auto generated REST services whose swagger files need to be generated. Passed in Ids can be a specific id or a regex
      // Example id - com.vmware.vapi.std.introspection.operation
      // Example regex - com.vmware.vapi.std\\..*
      command.add("-ars");
      // The service ids are the last arguments, one per set element, so an empty set leaves -ars
      // with nothing after it.
      command.addAll(autoRestServices);

      LOGGER.info("Command to execute: {0}", command);
      return command.toArray(new String[command.size()]);
   }

   @Override
   public void run() {
      final String[] cmd = buildCommandToExecutePythonWrapper();
      try {
         LOGGER.info(
               "Invoking script to generate swagger files for APIExplorer\n" +
                     "Metadata URL: {0}\n" +
                     "REST-navigation URL: {1}",
                     metadataUrl, restNavigationUrl);
         ProcessBuilder processBuilder =
               new ProcessBuilder(cmd);
         // Merging the streams lets a single reader consume all script output.
         processBuilder.redirectErrorStream(true);
         final Process p = processBuilder.start();

         // Output is read on another thread while this one waits, because a child whose output
         // pipe is never drained can stall once the pipe buffer fills, turning every run into a
         // timeout.
         apiExplorerExecutorService.execute(new Runnable() {
            @Override
            public void run() {
               BufferedReader scriptOutputReader = null;
               try {
                  scriptOutputReader = new BufferedReader(
                        new InputStreamReader(p.getInputStream()));

                  String output;
                  while ((output = scriptOutputReader.readLine()) != null) {
                     LOGGER.debug(output);
                  }
               } catch (IOException e) {
                  // Reaching here means reading the output failed, not that the script failed; the
                  // exit code is judged separately in waitFor.
                  LOGGER.error(e,
                        "Could not generate API Explorer files successfully");
                  collector.yellow("com.vmware.vapi.endpoint.swaggerGeneratorScriptGenericError");
               } finally {
                  if (scriptOutputReader != null) {
                     try {
                        scriptOutputReader.close();
                     } catch (IOException e) {
                        LOGGER.debug("Could not close script output stream");
                     }
                  }
               }
            }
         });

         // The wait runs on the caller's thread, so run returns only after the script exits or the
         // five-minute limit passes.
         if (!waitFor(p, 5, TimeUnit.MINUTES)) {
            LOGGER.error("Swagger generator is running longer than expected time. " +
                               "Swagger generator process will be terminated ");
            p.destroy();
         }

      } catch (Exception e) {
         // This also catches InterruptedException from waitFor, so an interrupt is logged and
         // reported like any other generation failure.
         LOGGER.error(e, "Could not generate API Explorer files successfully");
         collector.yellow("com.vmware.vapi.endpoint.swaggerGeneratorScriptGenericError");
      }
   }

   /**
    * Polls the process instead of blocking, since exitValue throws IllegalThreadStateException
    * while the child runs. It returns true as soon as the child has exited, after logging and
    * reporting the exit code. It returns false once the timeout has elapsed with the child still
    * running.
    */
   private boolean waitFor(Process p, long timeout, TimeUnit unit) throws InterruptedException {
      long startTime = System.nanoTime();
      long rem = unit.toNanos(timeout);

      do {
         try {
            int exitCode = p.exitValue();
            if (exitCode != 0) {
               collector.yellow("com.vmware.vapi.endpoint.swaggerGeneratorScriptExitError", exitCode);
               LOGGER.error("Swagger generator could not complete successfully. Exited with non-zero exitcode {0}",
                                  exitCode );
            } else {
               LOGGER.info("API Explorer files were generated successfully.");
            }
            return true;
         } catch (IllegalThreadStateException ex) {
            if (rem > 0) {
               // Sleeps the remaining time plus 1 ms, capped at 100 ms: with 40 ms left it sleeps
               // 41 ms, and with minutes left it sleeps 100 ms.
               Thread.sleep(
                     Math.min(TimeUnit.NANOSECONDS.toMillis(rem) + 1, 100));
            }
         }
         // Remaining time is recomputed from the start on each pass, so time spent both sleeping
         // and polling counts against the limit.
         rem = unit.toNanos(timeout) - (System.nanoTime() - startTime);
      } while (rem > 0);
      return false;
   }
}
