/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.route.impl;

import com.vmware.vapi.rest.dispatch.impl.VApiRequestHandler;

/**
 * Writes the answers of the calls made by verb.
 */
public class VerbRequestHandler extends VApiRequestHandler {
}
