/* Stand-in for the maker's API runtime (JSON-RPC protocol): only what this project calls. */
package com.vmware.vapi.internal.protocol.common;

import com.vmware.vapi.data.DataValue;

/**
 * Receives the data value a deserializer reads.
 */
public class DataValueBuilder {

   private DataValue result;

   public void setResult(DataValue result) {
      this.result = result;
   }

   public DataValue getResult() {
      return result;
   }
}
