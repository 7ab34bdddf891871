package com.vmware.vapi.endpoint.cis.provider;

import com.vmware.vapi.data.ConstraintValidationException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.endpoint.ProviderConnection;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.internal.bindings.TypeConverter;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.internal.protocol.common.DataValueBuilder;
import com.vmware.vapi.internal.protocol.common.DirectDeserializer;
import com.vmware.vapi.internal.protocol.common.json.JsonDirectDeserializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Responsible for parsing, validating and transforming provider config definitions
 * into {@link ProviderConnection} instances.
 */
public class ProviderConnectionParser {

   /**
    * This is the key of the dynamic field that holds the provider id.
    */
   private static final String ID_FIELD = "id";

   private DirectDeserializer deserializer = new JsonDirectDeserializer();
   private TypeConverter tc = new TypeConverterImpl(true);

   /**
    * Handy method to pick the dynamic provider id from a {@link ProviderConnection}.
    * This is needed so we can use {@link ProviderConnectionCollector} to detect
    * conflicts and present meaningful exception messages when such occur.
    *
    * @param provider the provider from which to pick the id field.
    * @return the id field.
    */
   public static String getProviderIdFieldValue(ProviderConnection provider) {
      // The cast requires the field to have been set as a StringValue, as parse and
      // setDynamicIdField do.
      return ((StringValue) provider._getDynamicField(ID_FIELD)).getValue();
   }

   public static void setDynamicIdField(ProviderConnection provider, String value) {
      provider._setDynamicField(ID_FIELD, new StringValue(value));
   }

   /**
    * Parse the given configFile into {@link ProviderConnection} instance.
    *
    * @param configFile configuration file to parse
    * @return a new instance of ProviderConnection
    * @throws ConfigurationException if the file is invalid
    */
   public ProviderConnection parse(Path configFile) throws ConfigurationException {
      // Conversion and validation run before the id is assigned, so an invalid file never gets an
      // id. Read and deserialization IOExceptions both become ConfigurationException.
      try {
         byte[] jsonBytes = Files.readAllBytes(configFile);
         ProviderConnection provider = fromJson(jsonBytes);
         validate(provider);
         setDynamicIdField(provider, generateId(configFile));
         return provider;
      } catch (IOException e) {
         throw new ConfigurationException(e);
      }
   }

   private String generateId(Path configFile) {
      // getFileName gives a single-element path, so this is the full file name including its
      // extension, e.g. "/x/providers/foo.json" gives "foo.json". Ids are therefore unique within
      // one directory.
      return configFile.getFileName().getName(0).toString();
   }

   private void validate(ProviderConnection p) throws ConfigurationException {
      String scheme = p.getUrl().getScheme();
      // The comparison is case-sensitive, so "https", "HTTP" and a URL without a scheme (null) are
      // all rejected.
      if (!"http".equals(scheme)) {
         throw new ConfigurationException("URL " + p.getUrl() + " is invalid. Only HTTP scheme is supported.");
      }

      if (p.getServices().isEmpty()) {
         throw new ConfigurationException("Provider services list cannot be empty.");
      }
   }

   private ProviderConnection fromJson(byte[] jsonBytes) throws ConfigurationException, IOException {
      try {
         DataValue dv = jsonToDv(jsonBytes);
         // Constraint failures during conversion become ConfigurationException, so the caller
         // skips the file.
         return (ProviderConnection) tc.convertToJava(dv, ProviderConnection._getClassType());
      } catch (ConstraintValidationException e) {
         throw new ConfigurationException("Invalid provider configuration.", e);
      }
   }

   private DataValue jsonToDv(byte[] jsonBytes) throws ConfigurationException, IOException {
      DataValueBuilder builder = new DataValueBuilder();
      InputStream input = new ByteArrayInputStream(jsonBytes);
      deserializer.deserialize(builder, input);
      return builder.getResult();
   }

}
