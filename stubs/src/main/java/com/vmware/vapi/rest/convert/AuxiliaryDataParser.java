/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.convert;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads application data (e.g. the user agent) from a REST request.
 */
public interface AuxiliaryDataParser {

   Map<String, String> read(HttpServletRequest request);
}
