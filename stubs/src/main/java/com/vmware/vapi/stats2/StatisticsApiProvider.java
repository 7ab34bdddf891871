/* Stand-in for the maker's API runtime (usage statistics): only what this project calls. */
package com.vmware.vapi.stats2;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.DecoratorApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;

/**
 * Records each call's operation, outcome, time and user agent.
 */
public class StatisticsApiProvider extends DecoratorApiProvider {

   private final ServiceTracker serviceTracker;
   private final Counter<AgentData> agentCounter;
   private final RoutedRequestsCounter routedRequestsCounter;

   public StatisticsApiProvider(ApiProvider decoratedProvider, ServiceTracker serviceTracker,
                                Counter<AgentData> agentCounter,
                                RoutedRequestsCounter routedRequestsCounter) {
      super(decoratedProvider);
      this.serviceTracker = serviceTracker;
      this.agentCounter = agentCounter;
      this.routedRequestsCounter = routedRequestsCounter;
   }

   @Override
   public void invoke(final String serviceId, final String operationId, DataValue input,
                      ExecutionContext ctx, final AsyncHandle<MethodResult> asyncHandle) {
      final long start = System.currentTimeMillis();
      ExecutionContext.ApplicationData appData = (ctx == null) ? null : ctx.retrieveApplicationData();
      agentCounter.count((appData == null) ? null : appData.getAllProperties().get("$userAgent"));
      routedRequestsCounter.count();
      decoratedProvider.invoke(serviceId, operationId, input, ctx, new AsyncHandle<MethodResult>() {
         @Override
         public void updateProgress(DataValue progress) {
            asyncHandle.updateProgress(progress);
         }

         @Override
         public void setResult(MethodResult result) {
            serviceTracker.track(serviceId, operationId, result.getError() != null,
                  System.currentTimeMillis() - start);
            asyncHandle.setResult(result);
         }

         @Override
         public void setError(RuntimeException error) {
            serviceTracker.track(serviceId, operationId, true, System.currentTimeMillis() - start);
            asyncHandle.setError(error);
         }
      });
   }
}
