/* Stand-in for the maker's generated data-service API bindings: only what this project calls. */
package com.vmware.cis.data;

import com.vmware.vapi.bindings.client.AsyncCallback;

/** The data service: queries over the management server's inventory as resource models. */
public interface ResourceModel {
   ResourceModelTypes.ResultSet query(ResourceModelTypes.QuerySpec spec);

   void query(ResourceModelTypes.QuerySpec spec, AsyncCallback<ResourceModelTypes.ResultSet> asyncCallback);
}
