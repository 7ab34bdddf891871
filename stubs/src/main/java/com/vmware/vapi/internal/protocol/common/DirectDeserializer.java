/* Stand-in for the maker's API runtime (JSON-RPC protocol): only what this project calls. */
package com.vmware.vapi.internal.protocol.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a data value from a stream into a builder.
 */
public interface DirectDeserializer {

   void deserialize(DataValueBuilder builder, InputStream input) throws IOException;
}
