/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.protocol;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ApiProviderStub;

/** A connection to a remote provider: calls on its ApiProvider go over the wire. */
public interface ProtocolConnection {

    ApiProvider getApiProvider();

    ApiProviderStub getApiProviderStub();

    void disconnect();
}
