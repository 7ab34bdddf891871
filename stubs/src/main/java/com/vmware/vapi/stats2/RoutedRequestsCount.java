/* Stand-in for the maker's API runtime (usage statistics): only what this project calls. */
package com.vmware.vapi.stats2;

/**
 * How many calls were routed to other providers over a period.
 */
public class RoutedRequestsCount {

   public final long routed;

   public RoutedRequestsCount(long routed) {
      this.routed = routed;
   }
}
