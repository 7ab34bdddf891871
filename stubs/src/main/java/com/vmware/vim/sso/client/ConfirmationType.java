/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client;

/** How the presenter of a token proves it is the subject. */
public enum ConfirmationType {
   BEARER, HOLDER_OF_KEY
}
