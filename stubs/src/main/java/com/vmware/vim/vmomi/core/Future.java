/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core;

/**
 * The result of an asynchronous management-API call, handed to the method as its last argument;
 * the client completes it with the call's result or fault.
 */
public interface Future<T> extends java.util.concurrent.Future<T> {
   void set(T result);

   void setException(Exception fault);
}
