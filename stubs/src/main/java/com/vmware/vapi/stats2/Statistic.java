/* Stand-in for the maker's API runtime (usage statistics): only what this project calls. */
package com.vmware.vapi.stats2;

import java.util.List;

/**
 * One telemetry report: operation usage, user agents and routed calls.
 */
public class Statistic {

   public final List<Data> operations;
   public final List<AgentData> agents;
   public final RoutedRequestsCount routedRequests;

   public Statistic(List<Data> operations, List<AgentData> agents,
                    RoutedRequestsCount routedRequests) {
      this.operations = operations;
      this.agents = agents;
      this.routedRequests = routedRequests;
   }
}
