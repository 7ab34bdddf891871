/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Finds the servlet that serves a REST request.
 */
public interface RequestDispatcher {

   Servlet dispatch(HttpServletRequest request) throws RestException;
}
