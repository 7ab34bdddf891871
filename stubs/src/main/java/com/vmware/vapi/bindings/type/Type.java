/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings.type;

/** The declared type of a binding field. */
public interface Type {
}
