/* Stand-in for the maker's management-API server library: only what this project calls. */
package com.vmware.vim.vmomi.server.http;

/**
 * A folder of files served under a path.
 */
public interface StaticContentService {

   String getContentBasePath();

   boolean getDirListing();

   String getPath();

   Service.TransportGuarantee getTransportGuarantee();
}
