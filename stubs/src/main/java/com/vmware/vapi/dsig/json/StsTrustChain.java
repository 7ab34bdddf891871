/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.dsig.json;

import java.security.cert.X509Certificate;

/**
 * The certificates that tokens and signed requests are checked against.
 */
public interface StsTrustChain {

   X509Certificate[] getStsTrustChain();
}
