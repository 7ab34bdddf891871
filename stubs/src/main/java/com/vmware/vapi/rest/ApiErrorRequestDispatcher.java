/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Finds the servlet that serves a REST request; a request no route serves fails with an API
 * error.
 */
public interface ApiErrorRequestDispatcher {

   Servlet dispatch(HttpServletRequest request);
}
