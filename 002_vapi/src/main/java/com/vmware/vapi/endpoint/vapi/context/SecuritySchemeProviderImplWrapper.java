/*
 * Decorates another security scheme provider by attaching a fixed API provider URL to every
 * session scheme it returns; the support checks pass through unchanged.
 */
package com.vmware.vapi.endpoint.vapi.context;

import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.endpoint.vapi.ApiMethodSessionScheme;
import com.vmware.vapi.endpoint.vapi.SecuritySchemeProvider;
import com.vmware.vapi.endpoint.vapi.util.ApiMethodSessionSchemeWrapper;

public class SecuritySchemeProviderImplWrapper implements SecuritySchemeProvider {

  private final SecuritySchemeProvider schemeProvider;
  private final String apiProviderUrl;

  /**
   * Both arguments are stored as given; the URL is attached to every scheme that getSessionScheme
   * returns.
   */
  public SecuritySchemeProviderImplWrapper(SecuritySchemeProvider schemeProvider, String apiProviderUrl) {
    this.schemeProvider = schemeProvider;
    this.apiProviderUrl = apiProviderUrl;
  }

  @Override
  public ApiMethodSessionScheme getSessionScheme(MethodIdentifier method) {
    // The inner result is wrapped even when it is null, so this method never returns null itself;
    // how a null inner scheme is handled is up to ApiMethodSessionSchemeWrapper.
    return new ApiMethodSessionSchemeWrapper(schemeProvider.getSessionScheme(method), apiProviderUrl);
  }

  @Override
  public boolean supportsSession(MethodIdentifier method) {
    return schemeProvider.supportsSession(method);
  }

  @Override
  public boolean supportsHoK(MethodIdentifier method) {
    return schemeProvider.supportsHoK(method);
  }

  @Override
  public boolean supportsBearer(MethodIdentifier method) {
    return schemeProvider.supportsBearer(method);
  }

  @Override
  public boolean supportsUserPass(MethodIdentifier method) {
    return schemeProvider.supportsUserPass(method);
  }

  @Override
  public boolean supportsAnonymous(MethodIdentifier method) {
    return schemeProvider.supportsAnonymous(method);
  }

  @Override
  public boolean supportsOAuth(MethodIdentifier method) {
    return schemeProvider.supportsOAuth(method);
  }
}
