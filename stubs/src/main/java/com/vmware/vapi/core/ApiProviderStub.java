/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.core;

import java.util.Set;

/** Typed access to what a provider offers. */
public interface ApiProviderStub {

    Set<InterfaceIdentifier> getInterfaceIdentifiers();
}
