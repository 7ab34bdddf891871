/* Stand-in for the maker's API runtime (API metadata): only what this project calls. */
package com.vmware.vapi.metadata;

/**
 * Whether an authentication scheme works with sessions.
 */
public enum SessionType {
   SESSION_AWARE, SESSION_LESS
}
