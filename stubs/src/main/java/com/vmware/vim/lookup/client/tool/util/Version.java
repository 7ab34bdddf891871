/* Stand-in for the maker's lookup service client library: only what this project calls. */
package com.vmware.vim.lookup.client.tool.util;

/** The lookup service API version a client speaks. */
public enum Version {
   Version2_0, Version4_0
}
