/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core;

import com.vmware.vim.vmomi.core.security.SignInfo;

import java.util.Map;

/** Values that travel with the calls of one stub, and how they are signed. */
public interface RequestContext extends Map<String, Object> {
   SignInfo getSignInfo();
}
