package com.vmware.vapi.endpoint.vapi;

import com.vmware.vapi.core.MethodIdentifier;

/**
 * Provide access security scheme of each method
 */
public interface SecuritySchemeProvider {

   /** 
    * Returns true if the method supports session
    *
    * @param method
    * @return
    */
   boolean supportsSession(MethodIdentifier method);

   /**
    * Return true if the method supports single package security;
    * proof of posession or paranoid SAML.
    *
    * @param method
    * @return
    */
   boolean supportsHoK(MethodIdentifier method);

   /**
    * Return true if the method supports OAuth;
    *
    * @param method
    * @return
    */
   boolean supportsOAuth(MethodIdentifier method);

   /**
    * Return true if the method supports bearer token
    *
    * @param method
    * @return
    */
   boolean supportsBearer(MethodIdentifier method);

   /**
   * Return true if the method anonymous scheme is supported
   *
   * @param method
   * @return
   */
  boolean supportsAnonymous(MethodIdentifier method);
   /**
   * Return true if the method user password is supported
   *
   * @param method
   * @return
   */
  boolean supportsUserPass(MethodIdentifier method);

   /**
    * returns the supported session scheme
    *
    * @param method
    * @return
    */
   ApiMethodSessionScheme getSessionScheme(MethodIdentifier method);
}
