/*
 * Tests PropertiesConfigurationHelper against properties written to a temporary file and loaded
 * back. It covers endpoint, service and keystore lookups and the error raised for a missing
 * required key. Each test builds its own helper through load, so the tests share no state.
 */
package com.vmware.vapi.endpoint.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesConfigurationHelperTest {

   /**
    * Writes the text as UTF-8 and reads it back through a UTF-8 reader, so the helper sees exactly
    * what Properties.load parses from a real file.
    */
   private static PropertiesConfigurationHelper load(Path dir, String text) throws Exception {
      Path file = dir.resolve("endpoint.properties");
      Files.write(file, text.getBytes(StandardCharsets.UTF_8));
      Properties props = new Properties();
      try (Reader in = Files.newBufferedReader(file)) {
         props.load(in);
      }
      return new PropertiesConfigurationHelper(props);
   }

   @Test
   void readsEndpointServicesAndKeystore(@TempDir Path dir) throws Exception {
      PropertiesConfigurationHelper helper = load(dir,
            "http.endpoints=default\n"
            + "http.endpoint.default.protocol=http\n"
            + "http.endpoint.default.host=localhost\n"
            + "http.endpoint.default.port=12346\n"
            + "http.endpoint.default.services=api, health\n"
            + "http.service.api.path=/api/*\n"
            + "http.service.api.servletName=vapi-servlet-public\n"
            + "keystores=ks\n"
            + "keystore.ks.type=JKS\n"
            + "keystore.ks.path=/tmp/endpoint.jks\n"
            + "keystore.ks.password=secret\n");

      // One generator serves every endpoint. Each lookup takes it together with an endpoint name,
      // here default, to form keys such as http.endpoint.default.host.
      PropertiesConfigurationHelper.PropertyNameGenerator endpoints =
            helper.httpEndpointsPropsNameGenerator();
      assertArrayEquals(new String[] {"default"}, helper.parseHttpEndpointNames());
      assertEquals("http", helper.getHttpEndpointProtocol("default", endpoints));
      assertEquals("localhost", helper.getHttpEndpointHost("default", endpoints));
      // The file holds the string 12346, and the helper must return it parsed as a number.
      assertEquals(12346, helper.getHttpEndpointPort("default", endpoints));

      PropertiesConfigurationHelper.PropertyNameGenerator services =
            helper.httpServicePropsNameGenerator();
      // The value api, health is split at the comma with the space dropped, which gives exactly
      // two names.
      assertArrayEquals(new String[] {"api", "health"}, helper.parseHttpServicesNames("default"));
      assertEquals("/api/*", helper.getHttpServicePath("api", services));
      assertEquals("vapi-servlet-public", helper.getHttpServiceServlet("api", services));
      // No type key is set for api, so proxy is the value the helper falls back to.
      assertEquals("proxy", helper.getHttpServiceType("api", services));

      assertArrayEquals(new String[] {"ks"}, helper.parseKeystoresNames());
      assertEquals("JKS", helper.getKeystoreType("ks"));
      assertEquals("/tmp/endpoint.jks", helper.getKeystoreFilePath("ks"));
      assertEquals("secret", helper.getKeystorePassword("ks"));
   }

   @Test
   void refusesMissingRequiredKey(@TempDir Path dir) throws Exception {
      PropertiesConfigurationHelper helper = load(dir,
            "http.endpoints=default\nhttp.endpoint.default.protocol=http\n");
      IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> helper.getHttpEndpointHost("default", helper.httpEndpointsPropsNameGenerator()));
      // The message must contain the full composed key, endpoint name included, not just the word
      // host.
      assertTrue(e.getMessage().contains("http.endpoint.default.host"));
   }
}
