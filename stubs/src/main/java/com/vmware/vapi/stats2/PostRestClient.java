/* Stand-in for the maker's API runtime (usage statistics): only what this project calls. */
package com.vmware.vapi.stats2;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts telemetry reports as JSON to a URL, under an instance id.
 */
public class PostRestClient implements Closeable {

   private static final ObjectMapper MAPPER = new ObjectMapper();

   private final String url;
   private final String instanceId;

   public PostRestClient(String url, String instanceId) {
      this.url = url;
      this.instanceId = instanceId;
   }

   public void send(Statistic statistic) throws IOException {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      try {
         conn.setRequestMethod("POST");
         conn.setDoOutput(true);
         conn.setRequestProperty("Content-Type", "application/json");
         conn.setRequestProperty("X-Instance-Id", instanceId);
         try (OutputStream out = conn.getOutputStream()) {
            MAPPER.writeValue(out, statistic);
         }
         int status = conn.getResponseCode();
         if (status / 100 != 2) {
            throw new IOException("Telemetry post to " + url + " answered " + status);
         }
      } finally {
         conn.disconnect();
      }
   }

   @Override
   public void close() {
   }
}
