/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings.type;

public class UriType implements Type {
}
