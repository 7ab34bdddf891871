/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.provider;

import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;

/** One service hosted by a LocalProvider. */
public interface ApiInterface {

    InterfaceIdentifier getIdentifier();

    InterfaceDefinition getDefinition();

    void invoke(ExecutionContext ctx, MethodIdentifier methodId, DataValue input,
            AsyncHandle<MethodResult> asyncHandle);
}
