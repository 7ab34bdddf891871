/* Stand-in for the maker's API runtime (JSON-RPC protocol): only what this project calls. */
package com.vmware.vapi.internal.protocol.client.rpc.http;

/**
 * Values shared by the HTTP transports.
 */
public final class ApacheHttpUtil {

   /**
    * The User-Agent the runtime's HTTP clients send.
    */
   public static final String VAPI_USER_AGENT = "vAPI-Java-Runtime";

   private ApacheHttpUtil() {
   }
}
