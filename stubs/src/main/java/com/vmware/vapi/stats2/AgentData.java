/* Stand-in for the maker's API runtime (usage statistics): only what this project calls. */
package com.vmware.vapi.stats2;

/**
 * How many calls one user agent made over a period.
 */
public class AgentData {

   public final String userAgent;
   public final long calls;

   public AgentData(String userAgent, long calls) {
      this.userAgent = userAgent;
      this.calls = calls;
   }
}
