/* Stand-in for the maker's API runtime (provider aggregation): only what this project calls. */
package com.vmware.vapi.provider.aggregator;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.provider.local.LocalProvider;

import java.util.Collections;
import java.util.Map;

/**
 * Lists the services of all its providers (the introspection service's list) and passes each
 * other call to the provider of its service; a service no provider serves is answered
 * as a local provider without it answers (not found).
 */
public class ApiAggregator implements ApiProvider {

   private final Map<String, ApiProvider> providers;
   private final ApiProvider none = new LocalProvider(Collections.emptyList());

   /** @param providers the provider of each service id */
   public ApiAggregator(Map<String, ApiProvider> providers) {
      this.providers = providers;
   }

   @Override
   public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
                      AsyncHandle<MethodResult> asyncHandle) {
      if (LocalProvider.INTROSPECTION_SERVICE.equals(serviceId) && LocalProvider.LIST_OPERATION.equals(operationId)) {
         // the services of every provider
         ListValue ids = new ListValue();
         for (String id : new java.util.TreeSet<>(providers.keySet())) {
            ids.add(new StringValue(id));
         }
         asyncHandle.setResult(MethodResult.newResult(ids));
         return;
      }
      ApiProvider provider = providers.get(serviceId);
      (provider == null ? none : provider).invoke(serviceId, operationId, input, ctx, asyncHandle);
   }
}
