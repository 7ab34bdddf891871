/* Stand-in for the maker's API runtime (usage statistics): only what this project calls. */
package com.vmware.vapi.stats2;

/**
 * Usage of one operation over a period: calls, failed calls and total time in milliseconds.
 */
public class Data {

   public final String service;
   public final String operation;
   public final long calls;
   public final long errors;
   public final long totalTimeMs;

   public Data(String service, String operation, long calls, long errors, long totalTimeMs) {
      this.service = service;
      this.operation = operation;
      this.calls = calls;
      this.errors = errors;
      this.totalTimeMs = totalTimeMs;
   }
}
