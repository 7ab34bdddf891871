/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core;

/** The result of an asynchronous management-API call, handed to the method as its last argument. */
public interface Future<T> {
}
