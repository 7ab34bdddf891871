/*
 * Supplies a solution user's owner id, certificate, private key and SAML token from two injected
 * beans: a settings object whose class is loaded by name and queried through reflection, and a
 * shared atomic holder for the token. Each of the first three getters looks up the class and the
 * no-argument method again on every call, makes the method accessible and invokes it on the
 * injected instance. Any lookup or invocation failure is logged and rethrown as an AssertionError,
 * so callers get an Error rather than a checked exception. getOwnerId stores the name it reads in
 * a volatile field, and the other getters fill that field only so their debug logs can show it.
 */
package com.vmware.vsphere.client.impl;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.client.SolutionUser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class SolutionUserImpl implements SolutionUser {

   private static final Logger logger = LoggerFactory.getLogger(SolutionUserImpl.class);

   /**
    * Reflection looks up methods on the class named below and invokes them on the injected bean,
    * so that bean must be an instance of this class; invoking on an object of another type fails.
    */
   private static final String ENDPOINT_INSTANCE_SETTINGS = "endpointInstanceSettings";
   private static final String ENDPOINT_INSTANCE_SETTINGS_CLASS =
         "com.vmware.vapi.endpoint.props.EndpointInstanceSettings";
   private static final String GET_CERTIFICATE_METHOD = "getCertificate";
   private static final String GET_PRIVATE_KEY_METHOD = "getPrivateKey";
   private static final String GET_SOLUTION_USER_NAME_METHOD = "getSolutionUserName";
   private static final String SAML_TOKEN_HOLDER = "samlTokenHolder";
   private static final String SAML = "samlToken";

   /**
    * Written by getOwnerId; volatile so a value written by one thread is visible to other threads
    * that read it for logging.
    */
   private volatile String name;

   @Autowired
   @Qualifier(ENDPOINT_INSTANCE_SETTINGS)
   private Object endpointInstanceSettings;

   /**
    * Raw type; getSamlToken casts its content to SamlToken, so anything else stored here makes
    * that getter throw a ClassCastException.
    */
   @Autowired
   @Qualifier(SAML_TOKEN_HOLDER)
   private AtomicReference samlTokenHolder;

   @Override
   public String getOwnerId() {
      Class<?> endpointInstanceSettingsClass = getEndpointInstanceSettingsClass();

      Method getSolutionUserNameMethod = null;

      try {
         // getDeclaredMethod finds only methods declared on the class itself, including non-public
         // ones, which is why setAccessible is called next.
         getSolutionUserNameMethod =
               endpointInstanceSettingsClass.getDeclaredMethod(GET_SOLUTION_USER_NAME_METHOD);
      } catch (NoSuchMethodException e) {
         logger.error("No such method EndpointInstanceSettings.getSolutionUserName", e);
         throw new AssertionError(e);
      }

      getSolutionUserNameMethod.setAccessible(true);

      try {
         // The cached name is overwritten on every call, so a changed value in the settings bean
         // appears on the next call.
         this.name = (String) getSolutionUserNameMethod.invoke(endpointInstanceSettings);
      } catch (IllegalAccessException | InvocationTargetException e) {
         logger.error("Error invoking method EndpointInstanceSettings.getSolutionUserName", e);
         throw new AssertionError(e);
      }

      logger.debug("Got solution user name {}", this.name);
      return this.name;
   }

   /**
    * Obtains the SSL certificate for this user from the injected
    * EndpointInstanceSettings bean via reflection.
    */
   @Override
   public X509Certificate getCertificate() {
      Class<?> endpointInstanceSettingsClass = getEndpointInstanceSettingsClass();

      Method getCertificateMethod = null;
      try {
         getCertificateMethod =
               endpointInstanceSettingsClass.getDeclaredMethod(GET_CERTIFICATE_METHOD);
      } catch (NoSuchMethodException e) {
         logger.error("No such method EndpointInstanceSettings.getCertificate", e);
         throw new AssertionError(e);
      }

      getCertificateMethod.setAccessible(true);

      X509Certificate certificate = null;
      try {
         // The cast requires the reflective method to return an X509Certificate; a null return
         // passes through unchanged.
         certificate = (X509Certificate) getCertificateMethod.invoke(endpointInstanceSettings);
      } catch (IllegalAccessException | InvocationTargetException e) {
         logger.error("Error invoking method EndpointInstanceSettings.getCertificate", e);
         throw new AssertionError(e);
      }

      // The certificate is already in hand; fetching the name here serves only the debug log
      // below.
      if (this.name == null) {
         getOwnerId();
      }

      logger.debug("Got certificate for solution user {}", this.name);
      return certificate;
   }

   /**
    * Obtains the SSL private key for this user from the injected
    * EndpointInstanceSettings bean via reflection.
    */
   @Override
   public PrivateKey getPrivateKey() {
      Class<?> endpointInstanceSettingsClass = getEndpointInstanceSettingsClass();

      Method getPrivateKeyMethod = null;
      try {
         getPrivateKeyMethod =
               endpointInstanceSettingsClass.getDeclaredMethod(GET_PRIVATE_KEY_METHOD);
      } catch (NoSuchMethodException e) {
         logger.error("No such method EndpointInstanceSettings.getPrivateKey", e);
         throw new AssertionError(e);
      }

      getPrivateKeyMethod.setAccessible(true);

      PrivateKey privateKey = null;
      try {
         privateKey = (PrivateKey) getPrivateKeyMethod.invoke(endpointInstanceSettings);
      } catch (IllegalAccessException | InvocationTargetException e) {
         logger.error("Error invoking method EndpointInstanceSettings.getPrivateKey", e);
         throw new AssertionError(e);
      }

      if (this.name == null) {
         getOwnerId();
      }

      logger.debug("Got private key for solution user {}", this.name);
      return privateKey;
   }

   /**
    * Calls Class.forName on every call; if the class is missing from the classpath, every getter
    * except getSamlToken fails with an AssertionError.
    */
   private Class<?> getEndpointInstanceSettingsClass() {
      Class<?> endpointInstanceSettingsClass = null;
      try {
         endpointInstanceSettingsClass = Class.forName(ENDPOINT_INSTANCE_SETTINGS_CLASS);
      } catch (ClassNotFoundException e) {
         logger.error("EndpointInstanceSettings class not found", e);
         throw new AssertionError(e);
      }
      return endpointInstanceSettingsClass;
   }

   @Override
   public SamlToken getSamlToken() {
      // Returns whatever token the shared holder has at call time; if nothing has been stored,
      // null is returned.
      SamlToken samlToken = (SamlToken) samlTokenHolder.get();

      if (this.name == null) {
         getOwnerId();
      }

      logger.debug("Get SAML token {} for solutin user {}", samlToken, this.name);
      return samlToken;
   }

}
