/*
 * Finds SSO service endpoints by querying the lookup service and builds SSO clients from the
 * registration records it returns. The lookup service URI comes from the "ls.url" configuration
 * entry or, when that entry is absent or empty, from the local AFD daemon through a lazily created
 * client. Each query opens a fresh VMOMI client with a copy of the injected HTTP configuration,
 * lists the registrations of one service type, and shuts the client down before returning.
 * Endpoint selection then scans those registrations by type and optional protocol, while SSO
 * client creation collects the admin and STS URLs plus a trust store for their certificates.
 */
package com.vmware.vsphere.client.impl;

import com.vmware.af.VmAfClient;
import com.vmware.af.VmAfClientNativeException;
import com.vmware.cis.sso.client.SsoClient;
import com.vmware.provider.VecsLoadStoreParameter;
import com.vmware.vcenter.configuration.ConfigurationService;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;
import com.vmware.vim.lookup.client.LookupUtil;
import com.vmware.vim.lookup.client.constants.EndpointTypes;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.lookup.client.tool.util.Version;
import com.vmware.vim.sso.client.util.codec.Base64;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpClientConfigurationImpl;
import com.vmware.vsphere.client.LookupManager;
import com.vmware.vsphere.client.exceptions.EndPointNotFoundException;
import com.vmware.vsphere.client.exceptions.LookupException;
import com.vmware.vsphere.client.exceptions.ServiceNotFoundException;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Both injected fields must be set before any lookup runs, because getLsUri reads cfgSvc and every
 * query copies vcHttpClientConfiguration.
 */
public class LookupManagerImpl implements LookupManager {

   private static final Logger logger = LoggerFactory.getLogger(LookupManagerImpl.class);

   /**
    * The AFD_LOCAL_ADDRESS is used to query the AFD daemon running locally.
    */
   public static final String AFD_LOCAL_ADDRESS = "localhost";

   /**
    * Managed object id handed to LookupUtil.createStub to bind the ServiceRegistration stub that
    * lists services.
    */
   private static final String SERVICE_REG_MOID = "ServiceRegistration";

   @Autowired
   private ConfigurationService cfgSvc;

   @Autowired
   private HttpClientConfiguration vcHttpClientConfiguration;

   /**
    * Built on first use by getAfClient unless setAfClient supplied one earlier; it is only
    * consulted when ls.url is missing or empty.
    */
   private VmAfClient afClient = null;

   /**
    * No protocol filter is applied, so the first STS endpoint found while scanning the SSO
    * registrations in order is returned.
    */
   public Endpoint getSsoEndPoint() {
      return getServiceEndPoint(ServiceTypes.SSO, EndpointTypes.SSO_STS);
   }

   @Override
   public URL getSsoUrl() throws MalformedURLException {
      // URI.toURL throws IllegalArgumentException for a relative URI and MalformedURLException
      // when no protocol handler exists for its scheme.
      return getSsoEndPoint().getUrl().toURL();
   }

   @Override
   public SsoClient getSsoClient() throws SsoClient.SsoClientException {
      // One lookup query for every SSO registration; createSsoClient then picks the admin and STS
      // endpoints out of the returned records.
      Info[] ssoServices = getServiceInfoInt(ServiceTypes.SSO);
      return createSsoClient(ssoServices);
   }

   private Endpoint getServiceEndPoint(ServiceType serviceType,
      EndpointType endPointType) {
      // Passing null as the protocol makes validateServiceEndPointType accept any protocol for the
      // matching type.
      return getServiceEndPoint(serviceType, endPointType.getType(), null);
   }

   private Endpoint getServiceEndPoint(ServiceType serviceType,
      String endPointType, String endPointProtocol) {
      Info[] serviceInfos = getServiceInfoInt(serviceType);
      return getServiceEndPoint(serviceInfos, endPointType, endPointProtocol);
   }

   /**
    * Returns the first endpoint whose type matches and, when a protocol is given, whose protocol
    * matches too. A registration with null or no endpoints throws at once instead of moving on to
    * the next one, whereas a registration whose endpoints simply fail to match only logs a warning
    * and the scan continues. An empty array, or running out of registrations, ends in
    * EndPointNotFoundException carrying the requested type as its message.
    */
   private Endpoint getServiceEndPoint(Info[] serviceInfos,
      String endpointType, String endpointProtocol) {

      for (Info serviceInfo : serviceInfos) {
         Endpoint[] endpoints = serviceInfo.getServiceEndpoints();
         if (endpoints == null || endpoints.length == 0) {
            throw new EndPointNotFoundException(endpointType);
         }

         if (logger.isTraceEnabled()) {
            logger.trace("ComponentManager returned {} endpoints for {}", endpoints.length, endpointType); //$NON-NLS-1$
         }

         for (Endpoint endpoint : endpoints) {
            if (logger.isTraceEnabled()) {
               logger.trace("ENDPOINT {}: {}", endpoint.getEndpointType().getType(), endpoint.getUrl().toString()); //$NON-NLS-1$
            }

            if (validateServiceEndPointType(endpoint, endpointType, endpointProtocol)) {
               if (logger.isTraceEnabled()) {
                  logger.trace("Found desired EndPoint {}: {}", endpoint.getEndpointType().getType(), endpoint.getUrl().toString()); //$NON-NLS-1$
               }

               return endpoint;
            }
         }
         logger.warn("Failed to find the endpoint type: {}, protocol: {} ", //$NON-NLS-1$
            endpointType, endpointProtocol);

      }
      throw new EndPointNotFoundException(endpointType);
   }

   private boolean validateServiceEndPointType(Endpoint endpoint,
      String endpointType, String endpointProtocol) {
      EndpointType serviceEndpointType = endpoint.getEndpointType();
      // Types are compared exactly with String.equals; the protocol is only checked once the type
      // has matched.
      if (serviceEndpointType.getType().equals(endpointType)) {
         String epProtocol = serviceEndpointType.getProtocol();
         // A null requested protocol matches any endpoint protocol, including a null one.
         if (endpointProtocol == null || endpointProtocol.equals(epProtocol)) {
            return true;
         }
      }
      return false;
   }

   /**
    * A non-empty ls.url always wins; if it is not a valid URI the error is logged and rethrown as
    * IllegalStateException rather than falling back to AFD, and getServiceInfoInt turns that into
    * a LookupException.
    */
   public URI getLsUri() {
      String uri = cfgSvc.getString("ls.url");

      if (uri != null && uri.length() > 0) {
         try {
            URI lsUri = new URI(uri);
            if (logger.isTraceEnabled()) {
               logger.trace("Acquired lookup service URI from config file {}.", lsUri); //$NON-NLS-1$
            }
            return lsUri;
         } catch (URISyntaxException e) {
            logger.error("Invalid URI from config file {}, {}", uri, e); //$NON-NLS-1$
            throw new IllegalStateException(e);
         }
      } else {
         // A missing or empty ls.url falls back to asking the local AFD daemon.
         return getLsAddressFromAfd();
      }
   }

   /**
    * Used to query the AFD daemon running locally for the lookup service URI.
    *
    */
   private URI getLsAddressFromAfd() {
      VmAfClient afd = getAfClient();
      try {
         // Both a native AFD failure and a returned string that is not a valid URI become
         // IllegalStateException with the cause attached.
         URI newValue = new URI(afd.getLSLocation());
         if (logger.isTraceEnabled()) {
            logger.trace("Acquired lookup service URI from AFD {}.", newValue); //$NON-NLS-1$
         }
         return newValue;
      } catch (VmAfClientNativeException | URISyntaxException e) {
         logger.warn("Failed to acquire lookup service URI from afd."); //$NON-NLS-1$
         throw new IllegalStateException("Cannot initialize Lookup Service URI from AFD", e); //$NON-NLS-1$
      }
   }

   /**
    * Lazily creates the AFD client against localhost and reuses it on later calls.
    */
   private VmAfClient getAfClient() {
      if (afClient == null) {
         afClient = new VmAfClient(AFD_LOCAL_ADDRESS);
      }
      return afClient;
   }

   /**
    * Lets a caller provide its own client before the first AFD lookup; setting null makes the next
    * lookup create a default localhost client again.
    */
   public void setAfClient(VmAfClient client) {
      afClient = client;
   }

   /**
    * Lists the registrations of one service type and returns them only when the array is
    * non-empty; a null or empty result falls out of the try and ends in ServiceNotFoundException
    * naming product and type. Any exception thrown while resolving the URI, creating the client or
    * running the query, including the IllegalStateException from getLsUri, is wrapped in a
    * LookupException that names the product and type.
    */
   private Info[] getServiceInfoInt(ServiceType serviceType)
      throws ServiceNotFoundException {
      Client lsClient = null;

      try {
         URI lsUri = getLsUri();

         logger.debug("Creating client for Lookup service {}", lsUri);
         // A copy of the HTTP configuration is passed, so each short-lived client gets its own
         // HttpClientConfigurationImpl instead of the shared injected bean; the boolean and
         // Version2_0 are handed through to LookupUtil unchanged.
         lsClient = LookupUtil.createVmomiClient(
            lsUri, getHttpClientConfig(), true, Version.Version2_0);
         ServiceRegistration services = LookupUtil.createStub(
            lsClient, ServiceRegistration.class, SERVICE_REG_MOID);
         ServiceRegistration.Filter searchCriteria = new ServiceRegistration.Filter();
         searchCriteria.setServiceType(serviceType);

         logger.debug("Quering lookup service {}", searchCriteria);
         Info[] result = services.list(searchCriteria);
         if (result != null && result.length > 0) {
            logger.debug("Lookup query success. Found {} records", result.length);
            return result;
         }

      } catch (NoSuchElementException e) {
          logger.debug("LS query failed with no such element", e);
          throw new LookupException(String.format(
              "NoSuchElementException while looking up service %s:%s",
              serviceType.getProduct(), serviceType.getType()), e);
      } catch (IllegalStateException e) {
         logger.debug("LS query failed with illegal state", e);
         throw new LookupException(String.format("IllegalStateException while looking up service %s:%s",
             serviceType.getProduct(), serviceType.getType()),
            e);
      } catch (NullPointerException e) {
    	 logger.error("Caught NPE", e);
         throw new LookupException(String.format("NPE while looking up service %s:%s",
             serviceType.getProduct(), serviceType.getType()),
            e);
      } catch (Exception e) {
    	 logger.error("Caught Exception", e);
         throw new LookupException(String.format("Error while looking up service %s:%s",
             serviceType.getProduct(), serviceType.getType()),
            e);
      } finally {
         // Runs on every path once the client exists, including a successful return, so the client
         // is already shut down when callers read the returned Info records.
         if (lsClient != null) {
            lsClient.shutdown();
         }
      }

      // Reached only when the query returned null or an empty array.
      throw new ServiceNotFoundException(String.format("%s:%s",
          serviceType.getProduct(), serviceType.getType()));
   }

   /**
    * Creates a SsoClient from the specified service definition
    *
    * @param services
    * @return the SsoClient
    * @throws SsoClient.SsoClientException
    */
   private SsoClient createSsoClient(Info[] services) throws SsoClient.SsoClientException {
       // usingVecs records which trust source was opened and tells addCertificates whether
       // endpoint certificates must be copied in.
       KeyStore trustStore = null;
       boolean usingVecs = false;

       if (services == null) {
           throw new SsoClient.SsoClientException("SSO service definition is not valid (null)");
       }

       try {
           // Prefers the VKS keystore backed by the VECS TRUSTED_ROOTS store; on any failure it
           // falls back to an empty in-memory JKS store that the endpoints' sslTrust entries then
           // fill.
           try {
               // Try to get VECS store
               trustStore = KeyStore.getInstance("VKS");
               trustStore.load(new VecsLoadStoreParameter("TRUSTED_ROOTS"));
               usingVecs = true;
               logger.info("Using VECS for trust store in SSO client connection");
           } catch (Exception e) {
               logger.warn("Could not open VECS keystore, using sslTrust from SSO service: " + e);
               trustStore = KeyStore.getInstance("JKS");
               // load(null, null) initialises an empty keystore; without it size and
               // setCertificateEntry would throw KeyStoreException.
               trustStore.load(null, null);
           }

           String adminType = EndpointTypes.SSO_ADMIN.getType();
           String stsType = EndpointTypes.SSO_STS.getType();

           URL adminUrl = null;
           URL stsUrl = null;

           // Scans registrations until both URLs are known; within one registration a later
           // matching endpoint overwrites an earlier URL, and every matching endpoint adds its
           // certificates.
           for (Info service : services) {
               logger.debug("Creating SsoClient from service definition: " + service);
               Endpoint[] endpoints = service.getServiceEndpoints();
               if (endpoints != null) {
                   for (Endpoint endpoint : endpoints) {
                       logger.debug("Checking endpoint: " + endpoint.getEndpointType() + " - " + endpoint.getUrl());
                       String type = endpoint.getEndpointType().getType();
                       if (adminType.equals(type)) {
                           adminUrl = endpoint.getUrl().toURL();
                           logger.info("SSO admin URI: " + adminUrl);
                           addCertificates(endpoint, trustStore, usingVecs);
                       }
                       if (stsType.equals(type)) {
                           stsUrl = endpoint.getUrl().toURL();
                           logger.info("SSO Sts URI: " + stsUrl);
                           addCertificates(endpoint, trustStore, usingVecs);
                       }
                   }
               }

               // The break is checked only after a whole registration is scanned, so all endpoints
               // of that registration are still processed.
               if (adminUrl != null && stsUrl != null) {
                   break;
               }
           }

           // Both URLs are required, and an empty trust store is also rejected, for example when
           // VECS holds no roots or the endpoints carry no sslTrust entries.
           if (adminUrl != null && stsUrl != null) {
               if (trustStore.size() == 0) {
                   throw new SsoClient.SsoClientException("Unable to get certificate(s) from service definiton");
               }
               return new SsoClient(adminUrl.toString(), stsUrl.toString(), trustStore);
           } else {
               throw new SsoClient.SsoClientException("Unable to get endpoint URIs from service definiton");
           }
       } catch (SsoClient.SsoClientException e) {
           // Rethrown unchanged so the specific messages above are not rewrapped by the generic
           // handler below.
           throw e;
       } catch (Exception e) {
           // Any other failure, such as keystore loading, URL conversion or certificate parsing,
           // is wrapped with its cause.
           throw new SsoClient.SsoClientException("Could not create client from service definition", e);
       }
   }

   /**
    * Adds the SslTrust certificates from the specified endpoint to the trust
    * store - unless VECS is used as the trust store
    *
    * @param endPoint
    * @param trustStore
    * @param usingVecs
    * @throws KeyStoreException
    * @throws CertificateException
    */
   private void addCertificates(Endpoint endPoint,
                                KeyStore  trustStore,
                                boolean   usingVecs)
       throws KeyStoreException, CertificateException {
       // With VECS the trusted roots are already in the store, so endpoint certificates are not
       // added.
       if (usingVecs) {
           // Trusted certificates come from VECS
           return;
       }

       // Each sslTrust string is Base64-decoded and parsed as an X.509 certificate.
       String[] trusts = endPoint.getSslTrust();

       // Aliases start at the current store size so a second endpoint does not overwrite the
       // first: if the admin endpoint adds sso-cert-0 and sso-cert-1, the STS endpoint starts at
       // sso-cert-2.
       int n = trustStore.size();
       CertificateFactory cf = CertificateFactory.getInstance("X.509");
       for (String trust : trusts) {
           logger.debug("SSL Trust: " + trust);
           X509Certificate cert = (X509Certificate) cf
                   .generateCertificate(new ByteArrayInputStream(Base64
                           .decodeBase64(trust)));
           logger.info("Adding sso Certificate " + n + " to trustStore");
           trustStore.setCertificateEntry("sso-cert-"+n, cert);
           n++;
       }
   }

   /**
    * Every lookup query gets a new configuration object rather than the shared injected one.
    */
   private HttpClientConfiguration getHttpClientConfig() {
      return copyHttpCfg(vcHttpClientConfiguration);
   }

   /**
    * The executor and HTTP configuration are set as-is even when null; each optional collaborator
    * is set only when non-null, so the rest keep HttpClientConfigurationImpl defaults.
    */
   private HttpClientConfiguration copyHttpCfg(HttpClientConfiguration src) {
      HttpClientConfigurationImpl res = new HttpClientConfigurationImpl();

      res.setExecutor(src.getExecutor());
      res.setHttpConfiguration(src.getHttpConfiguration());

      if (src.getHttpConfigurationCompiler() != null) {
         res.setHttpConfigurationCompiler(src.getHttpConfigurationCompiler());
      }

      if (src.getInvocationInterceptor() != null) {
         res.setInvocationInterceptor(src.getInvocationInterceptor());
      }

      if (src.getManagedObjectFactory() != null) {
         res.setManagedObjectFactory(src.getManagedObjectFactory());
      }

      if (src.getRequestContext() != null) {
         res.setRequestContext(src.getRequestContext());
      }

      if (src.getRequestContextProvider() != null) {
         res.setRequestContextProvider(src.getRequestContextProvider());
      }

      if (src.getRequestRetryCallback() != null) {
         res.setRequestRetryCallback(src.getRequestRetryCallback());
      }

      if (src.getResulInterceptor() != null) {
         res.setResultInterceptor(src.getResulInterceptor());
      }

      if (src.getServerEndpointProvider() != null) {
         res.setServerEndpointProvider(src.getServerEndpointProvider());
      }

      return res;
   }

}
