/* Stand-in for the maker's API runtime (JSON-RPC protocol): only what this project calls. */
package com.vmware.vapi.internal.protocol.common.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vapi.data.DataValueJson;
import com.vmware.vapi.internal.protocol.common.DataValueBuilder;
import com.vmware.vapi.internal.protocol.common.DirectDeserializer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a data value from JSON, in the data values' JSON form.
 */
public class JsonDirectDeserializer implements DirectDeserializer {

   private static final ObjectMapper MAPPER = new ObjectMapper();

   @Override
   public void deserialize(DataValueBuilder builder, InputStream input) throws IOException {
      builder.setResult(DataValueJson.fromTree(MAPPER.readTree(input)));
   }
}
