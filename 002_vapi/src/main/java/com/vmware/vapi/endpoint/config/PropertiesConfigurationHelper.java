package com.vmware.vapi.endpoint.config;

import com.vmware.vapi.endpoint.log.Logger;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class that provides methods for reading and parsing the values of
 * configuration properties.
 */
public class PropertiesConfigurationHelper {
   /** Used for logging. */
   private static final Logger LOGGER =
         Logger.get(PropertiesConfigurationHelper.class);

   /** Properties to read the entries from. */
   private final Properties properties;

   /** Utility class used to parse properties */
   private final PropertyParser parser;

   /**
    * Helper class to generate the property names used to set the configuartion
    * for the different types of objects.
    * For example, for an HTTP endpoint name 'default', in order to read the
    * port number of this endpoint, the property may be read:
    * http.endpoint.default.port
    * In this case, 'default' is the objectName, while the 'http.endpoint' is
    * the prefix.
    */
   public static class PropertyNameGenerator {
      /** Prefix for names in the property file*/
      final String prefix;
      /** Name of object whose property will be read*/
      String objectName;

      /**
       * @param prefix Set the prefix used in generating the property names
       */
      public PropertyNameGenerator(final String prefix) {
         this.prefix = prefix;
      }

      /**
       * Set the objectName that will be used in generating the property names.
       *
       * @param name Name of object. Should have a distinct name within
       *             the objects which are configured with the same prefix.
       *             For example 'http.endpoints.NAME.port' NAME parameter
       *             should have a distinct value within the available http
       *             endpoints. In the same way,
       *             'http.endpoints.NAME.services.SVCNAME.prop1' SVCNAME
       *             should be distinct withing the services of
       *             'http.endpoins.NAME'. It means that if one http endpoint
       *             with name NAME accesses a property with name
       *             'NAME.servicename', when another http endpoint with name
       *             NAME does the same, the value should be the same.
       */
      public void setObjectName(final String name) {
         // Replaces the previous name. Nothing is checked, so a dotted name goes into the key as
         // is: "a.b" under "http.endpoint." with ".port" gives "http.endpoint.a.b.port".
         this.objectName = name;
      }

      /**
       * Concatenates without adding separators, so the prefix must end with "." and the suffix
       * must start with "." to give a dotted key: "http.endpoint." + "default" + ".port" gives
       * "http.endpoint.default.port". If setObjectName was never called, objectName is null and
       * Java string concatenation inserts the text "null", as in "keystore.null.path".
       */
      String nameFor(final String propertySuffix) {
         return prefix + objectName + propertySuffix;
      }
   }

   /**
    * hashCode and equals both use exactly parser and properties, so they must change together.
    * Properties hashes by its entries, so changing the Properties while this helper is a key in a
    * hash-based collection changes its hash code.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((parser == null) ? 0 : parser.hashCode());
      result = prime * result
            + ((properties == null) ? 0 : properties.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Comparing getClass rather than using instanceof means a subclass instance never equals a
      // plain helper, which keeps equals symmetric.
      if (getClass() != obj.getClass())
         return false;
      PropertiesConfigurationHelper other = (PropertiesConfigurationHelper) obj;
      if (parser == null) {
         if (other.parser != null)
            return false;
      } else if (!parser.equals(other.parser))
         return false;
      if (properties == null) {
         if (other.properties != null)
            return false;
      } else if (!properties.equals(other.properties))
         return false;
      return true;
   }

   /**
    * @param props Properties object, containing the mappings
    */
   public PropertiesConfigurationHelper(final Properties props) {
      // The parser receives the same Properties reference that getServiceName and the blank checks
      // read directly through getProperty.
      this.properties = props;
      this.parser = new PropertyParser(properties);
   }

   /**
    * @return true if the Endpoint should run without certificates in this Java
    *    process, false if it should run as usual
    */
   public boolean isLocal() {
      return parser.parseOptionalBoolean("debug.runLocal");
   }

   /**
    * Retrieve the service name from the properties
    *
    * @return service name of the vAPI endpoint
    */
   public String getServiceName() {
      // Properties.getProperty returns null when the key is absent. No default or check is applied
      // here.
      return properties.getProperty("endpoint.serviceName");
   }

   /**
    * Retrieve the number of seconds between consecutive state check requests
    * performed by the administration service of the vAPI endpoint.
    *
    * @return number of seconds between state checks
    */
   public int getStateCheckIntervalSec() {

      final int stateCheckInterval =
            parser.parseOptionalPositiveInt("admin.stateCheckInterval");
      LOGGER.trace("State check interval {0}", stateCheckInterval);

      return stateCheckInterval;
   }

   /**
    * Retrieve the names of the keystores.
    *
    * @return Array of names of the keystores.
    */
   public String[] parseKeystoresNames() {
      final String[] keystoreNames = parser.parseNames("keystores");
      LOGGER.trace("Keystores {0}", Arrays.toString(keystoreNames));
      return keystoreNames;
   }

   /**
    * Retrieve the configured, for a given keystore, filesystem location.
    * @param keystore name of the keystore whose path is returned
    * @return String the filesystem location of the particular keystore
    */
   public String getKeystoreFilePath(final String keystore) {

      // Creates a fresh generator on each call, so the keystore getters never change the object
      // name of a generator the caller holds. For keystore "ks1" the key is "keystore.ks1.path".
      final PropertyNameGenerator png = new PropertyNameGenerator("keystore.");
      png.setObjectName(keystore);

      final String keystoreFilePath =
         parser.parseNonNullString(png.nameFor(".path"));
      LOGGER.trace("Keystore path {0}", keystoreFilePath);
      return keystoreFilePath;
   }

   /**
    * Retrieve the configured, for a given keystore, password.
    * @param keystore name whose password is returned
    * @return String the password of the keystore.
    */
   public String getKeystorePassword(final String keystore) {
      final PropertyNameGenerator png =
            new PropertyNameGenerator("keystore.");
      png.setObjectName(keystore);

      final String keystorePass =
         parser.parseNonNullString(png.nameFor(".password"));
      // Only the keystore name is logged, not the password value.
      LOGGER.trace("Keystore pass retrieved for {0}", keystore);
      return keystorePass;
   }

   /**
    * Retrieve the configured, for a given keystore, type.
    * For example, "jks".
    * @param keystore name whose type is returned
    * @return String the type of the keystore.
    */
   public String getKeystoreType(final String keystore) {
      final PropertyNameGenerator png =
            new PropertyNameGenerator("keystore.");
      png.setObjectName(keystore);

      final String keystoreType =
         parser.parseNonNullString(png.nameFor(".type"));
      LOGGER.trace("Keystore type {0}", keystoreType);
      return keystoreType;
   }

   /**
    * Returns vecs store name for given keystore.
    *
    * @param keystore
    * @return {@link String} the vecs name for parsed keystore.alias.
    */
   public String getVecsKeystoreName(final String keystore) {
      final PropertyNameGenerator png =
            new PropertyNameGenerator("keystore.");
      png.setObjectName(keystore);

      final String keystoreName =
         parser.parseNonNullString(png.nameFor(".name"));
      LOGGER.trace("Vecs Keystore Name {0}", keystoreName);
      return keystoreName;
   }

   /**
    * Returns the instance id of the endpoint.
    *
    * @return {@link String} instance id of the endpoint.
    */
   public String getEndpointInstanceId() {
      final String instanceId =
         parser.parseNonNullString("endpoint.instance.id");
      LOGGER.trace("Endpoint instance Id {0}", instanceId);
      return instanceId;
   }

   /**
    * Returns the endpoint ldu id if available.
    *
    * @return {@link String} of the endpoint ldu id or null if
    *         unavailable.
    */
   public String getEndpointLduId() {
      final String lduid = parser.parseString("endpoint.instance.ldu.guid");
      LOGGER.trace("Endpoint LDU Id {0}", lduid);
      return lduid;
   }

   /**
    * Returns the endpoint domain id if available.
    *
    * @return {@link String} of the endpoint domain id or null if
    *         unavailable.
    */
   public String getEndpointDomainId() {
      final String domain = parser.parseString("endpoint.instance.domain.id");
      LOGGER.trace("Endpoint domain Id {0}", domain);
      return domain;
   }

   /**
    * Returns the endpoint keystore used by the endpoint.
    *
    * @return {@link String} of the endpoint keystore
    */
   public String getEndpointKeystore() {
      final String keystore =
         parser.parseNonNullString("endpoint.instance.key.keystore");
      LOGGER.trace("Endpoint keystore {0}", keystore);
      return keystore;
   }

   /**
    * Returns the endpoint key alias used by the endpoint.
    *
    * @return {@link String} of the endpoint key alias
    */
   public String getEndpointKeyAlias() {
      final String alias =
         parser.parseNonNullString("endpoint.instance.key.alias");
      LOGGER.trace("Endpoint key alias {0}", alias);
      return alias;
   }

   /**
    * Returns the endpoint trusStore used by the endpoint.
    *
    * @return {@link String} of the endpoint trusStore
    */
   public String getEndpointTrustStore() {
      final String alias =
         parser.parseNonNullString("endpoint.instance.trustStore");
      LOGGER.trace("Endpoint trust store {0}", alias);
      return alias;
   }

   /**
    * Returns the endpoint keystore password used by the endpoint.
    *
    * @return {@link String} of the endpoint keystore password
    */
   public String getEndpointKeyPass() {
      String keyPass = parser.parseString("endpoint.instance.key.password");
      // Only whether a password is present is logged, never its value.
      LOGGER.trace("Endpoint key password {0}", keyPass == null ? "not set" : "set");
      return keyPass;
   }

   /**
    * Returns the endpoint user used by the endpoint.
    *
    * @return {@link String} of the endpoint user
    */
   public String getEndpointSolutionUser() {
      String solutionUser = parser.parseNonNullString("endpoint.instance.user");
      LOGGER.trace("Endpoint solution user {0}", solutionUser);
      return solutionUser;
   }

   /**
    * Retrieve the names of the http endpoints specified in the properties.
    * An http endpoint has a list of http services running on it.
    * This method returns the names of the HTTP endpoints.
    *
    * @return Array with the names of the file endpoints specified in the
    *         properties.
    */
   public String[] parseHttpEndpointNames() {
      // The list key is the plural "http.endpoints". The per-endpoint keys use the singular prefix
      // "http.endpoint." from httpEndpointsPropsNameGenerator, as in "http.endpoint.default.port".
      final String[] httpEndpointNames = parser.parseNames("http.endpoints");
      LOGGER.trace("Http Endpoints {0}",
            Arrays.toString(httpEndpointNames));
      return httpEndpointNames;
   }

   /**
    * Retrieve the protocol used by the http endpoint.
    * The possible values of the protocol are "http" and "https".
    *
    * @param name Name of the http endpoint whose protocol will be returned.
    * @return String with the protocol of the http endpoint.
    *         Can be "http" or "https".
    */
   public String getHttpEndpointProtocol(final String name,
         final PropertyNameGenerator png) {
      // Every per-endpoint getter that calls setObjectName leaves png pointing at name afterwards.
      // The generator holds this as mutable state, so calls that share one generator must not
      // interleave.
      png.setObjectName(name);
      final String protocol = parser.parseNonNullString(png.nameFor(".protocol"));
      LOGGER.trace("{0} protocol is {1}", name, protocol);
      // The check is exact and case sensitive, so "HTTPS" or " https" fails. The failure is an
      // unchecked RuntimeException, not a ConfigurationException, so a caller that only catches
      // ConfigurationException will not see it.
      if (!"http".equals(protocol) && !"https".equals(protocol)) {
         LOGGER.error("Illegal protocol {0}", protocol);
         throw new RuntimeException("Illegal protocol for http endpoint: " +
               protocol);
      }
      return protocol;
   }

   /**
    * Helper method to create a property name generator
    * which prefix is specified by the prefix parameter and all names
    * generated by this generator will have a name that will contain the
    * objectName parameter as a part of it
    * Ex : objectName= "ep", prefix = "http.endpoints",
    * the properties names that can be generated by the generator returned
    * will have "ep" as part of then, for example :
    * "http.endpoints.ep.port"
    *
    * @param prefix prefix for all names
    * @param objectName object whose properties will be read
    * @return a property name generator for the specified properties
    */
   public PropertyNameGenerator createPropertiesNameGenerator(
      final String prefix, final String objectName) {
      // The prefix is used exactly as given, so it must end with ".". For example,
      // "http.request.rate." with objectName "m" and suffix ".count" gives
      // "http.request.rate.m.count".
      final PropertyNameGenerator png = new PropertyNameGenerator(prefix);
      png.setObjectName(objectName);
      return png;
   }

   /**
    * @return A property name generator with "keystore." as prefix.
    */
   public PropertyNameGenerator keystorePropsNameGenerator() {
      return new PropertyNameGenerator("keystore.");
   }

   /**
    * @return A property name generator with "http.endpoint." as prefix.
    */
   public PropertyNameGenerator httpEndpointsPropsNameGenerator() {
      return new PropertyNameGenerator("http.endpoint.");
    }

   /**
    * Returns the potentially private ip address to bind the endpoint to.
    *
    * @param name Name of the http endpoint whose ip address will be returned.
    * @return the configured, for a given endpoint, private address.
    */
   public String getHttpEndpointHost(final String name,
         final PropertyNameGenerator png) {
      png.setObjectName(name);
      final String host = parser.parseNonNullString(png.nameFor(".host"));
      LOGGER.trace("{0} host is {1} ", name, host);
      return host;
   }

   /**
    * Retrieve the configured, for a given http endpoint, port.
    *
    * @param name Name of the http endpoint whose port number will be returned.
    * @return int the configured, for a given endpoint, port for the http
    *         endpoint.
    */
   public int getHttpEndpointPort(final String name,
         final PropertyNameGenerator png) {
      png.setObjectName(name);
      final int port = parser.parseInt(png.nameFor(".port"));
      LOGGER.trace("{0} port is {1} ", name, port);
      return port;
   }

   /**
    * Retrieve from configuration the minimum number of spare http endpoint
    * threads.
    * <p> It throws if no such property is present in the configuration.
    *
    * @param name Name of the http endpoint whose port number will be returned.
    * @return The value of the requested property.
    */
   public int getHttpEndpointMinSpareThreads(final String name,
         final PropertyNameGenerator png) {
      png.setObjectName(name);
      final int result = parser.parseInt(png.nameFor(".minSpareThreads"));
      LOGGER.trace("{0} min spare thread are {1} ", name, result);
      return result;
   }

   /**
    * Retrieve from configuration the maximum number of http endpoint
    * threads.
    * <p> It throws if no such property is present in the configuration.
    *
    * @param name Name of the http endpoint whose port number will be returned.
    * @return The value of the requested property.
    */
   public int getHttpEndpointMaxThreads(final String name,
         final PropertyNameGenerator png) {
      png.setObjectName(name);
      final int result = parser.parseInt(png.nameFor(".maxThreads"));
      LOGGER.trace("{0} max thread are {1} ", name, result);
      return result;
   }

   /**
    * Retrieve from configuration the maximum number of http endpoint queue
    * size.
    * <p> It throws if no such property is present in the configuration.
    *
    * @param name Name of the http endpoint whose port number will be returned.
    * @return The value of the requested property.
    */
   public int getHttpEndpointMaxQueueSize(final String name,
         final PropertyNameGenerator png) {
      png.setObjectName(name);
      final int result = parser.parseInt(png.nameFor(".maxQueueSize"));
      LOGGER.trace("{0} max queue size is {1} ", name, result);
      return result;
   }

   /**
    * Retrieve from configuration the maximum number of allowed connections to
    * the embedded tomcat. If the propery is not configured, a default value
    * will be considered.
    *
    * @param name Name of the http endpoint whose port number will be returned.
    * @return The value of the requested property.
    */
   public int getHttpEndpointMaxConnections(final String name,
         final PropertyNameGenerator png) {
      png.setObjectName(name);

      // Uses 550 connections when the key is absent. The port, thread and queue getters above pass
      // no default.
      final int result = parser.parseInt(png.nameFor(".maxConnections"), 550);
      LOGGER.trace("{0} max connections is {1} ", name, result);
      return result;
   }

   /**
    * Retrieve from configuration the maximum request header size
    * to the embedded tomcat. If the propery is not configured, a default value
    * will be considered.
    *
    * @param name Name of the http endpoint whose size return.
    * @return The value of the requested property.
    */
   public int getRequestHeaderSize(final String name,
         final PropertyNameGenerator png) {
      png.setObjectName(name);

      // Uses 16384 bytes, which is 16 KiB, when the key is absent.
      final int result = parser.parseInt(png.nameFor(".requestHeaderSize"), 16384);
      LOGGER.trace("{0} request header size is {1} ", name, result);
      return result;
   }

   /**
    * Returns the configured, for a given http endpoint, keystore.
    *
    * @param name Name of the http endpoint whose keystore will be returned.
    * @param png Name generator
    * @return String with the keystore of the http endpoint.
    */
   public String getHttpEndpointKeystore(final String name,
         final PropertyNameGenerator png) {

      png.setObjectName(name);
      final String nameFor = png.nameFor(".key.keystore");
      // Logs the computed key at debug level, for example "http.endpoint.default.key.keystore".
      LOGGER.debug("name for is {0}",nameFor);
      final String ks = parser.parseNonNullString(nameFor);
      LOGGER.trace("{0} keystore is {1} ", name, ks);
      return ks;
   }

   /**
    * Retrieve the configured keypass for a given http endpoint.
    * If a keystore is configured for an endpoint, the user should also
    * specify the password for the key that will be used.
    *
    * @param name Name of the http endpoint.
    * @return String with the password of the key of the given http endpoint.
    */
   public String getHttpEndpointKeyPass(final String name,
         final PropertyNameGenerator png) {
      // Like the sibling getters, this method points png at name before building the key.
      png.setObjectName(name);
      final String keyPass =
         parser.parseNonNullString(png.nameFor(".key.password"));
      // Only the endpoint name is logged, not the key password.
      LOGGER.trace("{0} key pass retrieved", name);
      return keyPass;
   }

   /**
    * Retrieve the configured, for a given http endpoint, truststore.
    *
    * @param name Name of the file endpoint. Can be the real name, or the
    *             virtual one without a service name.
    * @return String the configured, for a given endpoint, path to truststore.
    */
   public String getHttpEndpointTruststore(final String name,
         final PropertyNameGenerator png) {
      png.setObjectName(name);
      final String truststore =
         parser.parseNonNullString(png.nameFor(".truststore"));
      LOGGER.trace("{0} truststore is {1}", name, truststore);
      return truststore;
   }

   /**
    * Retrieve the names of the api connections specified in the properties.
    * An api connection is used by the endpoint to obtain information about
    * the structures by the underlying implementation that serves this vapi
    * endpoint.
    *
    * @return Array with the names of the api connections specified in the
    *         properties.
    */
   public String[] parseApiConnectionNames() {
      final String[] apiConnectionNames = parser.parseNames("api.connections");
      LOGGER.trace("Api Connections {0}",
            Arrays.toString(apiConnectionNames));
      return apiConnectionNames;
   }

   /**
    * @return A property name generator with the following prefix :
    *    "api.connection."
    */
   public PropertyNameGenerator apiConnectionsPropsNameGenerator() {
      return new PropertyNameGenerator("api.connection.");
   }

   /**
    * @return A property name generator with the following prefix :
    *    "http.service."
    */
   public PropertyNameGenerator httpServicePropsNameGenerator() {
      return new PropertyNameGenerator("http.service.");
   }

   /**
    * Retrieve the configured URI for VIM Service.
    *
    * @return URI that points to VIM Service, or null if not specified.
    * @throws ConfigurationException In case when the configured the URI is not
    *            valid, an exception is thrown.
    */
   public URI getVimServiceUri() throws ConfigurationException {
      // isBlank is true for null, "" and whitespace-only text. An absent or blank key therefore
      // returns null here, and parseUri is only reached with non-blank text.
      if (StringUtils.isBlank(properties.getProperty("vimService.uri"))) {
         LOGGER.debug("VIM Service URI is not specified.");
         return null;
      }
      final URI vimSvcUri = parser.parseUri("vimService.uri");
      LOGGER.trace("VIM Service URI {0}", vimSvcUri.toString());
      return vimSvcUri;
   }

   /**
    * Retrieve the configured number of allowed maximum connections to VIM
    * service. If no property is set, the default value of 5 is returned.
    *
    * @return Number of allowed maximum connections
    * @throws ConfigurationException In case a value is set for this property,
    *            and the value is not a valid number, an exception is thrown.
    */
   public int getVimServiceMaxConnections() throws ConfigurationException {
      final int maxConns = parser.parseInt("vimService.maxConnections", 5);
      LOGGER.trace("Maximum connections to VIM Service={0}", maxConns);
      return maxConns;
   }

   /**
    * Retrieve the configured, for a given api connection, protocol.
    * The possible values can be java or https.
    *
    * <p> It throws if no api connection with this name is present in the
    * configuration.
    *
    * @param name Name of the api connection.
    * @return String, the protocol of the api connection.
    */
   public String getApiConnectionProtocol(final String name,
         final PropertyNameGenerator png) {
      png.setObjectName(name);
      final String protocol =
         parser.parseNonNullString(png.nameFor(".protocol"));
      LOGGER.trace("{0} protocol is {1} ", name, protocol);
      return protocol;
   }

   /**
    * Retrieve the configured, for a given api connection, arguments.
    * For connections of protocol java, the args string should be a
    * comma separated list of arguments.
    * For connections of protocol https, the args string should be a comma
    * separated pair of vcusername, vcpassword.
    *
    * @param name Name of the api connection.
    * @return String, the arguments string for this api connection.
    */
   public String getApiConnectionArguments(final String name,
         final PropertyNameGenerator png) {
      png.setObjectName(name);

      final String args = parser.parseNonNullString(png.nameFor(".args"));
      // The arguments may contain credentials, so their value is not logged
      LOGGER.trace("{0} args retrieved", name);
      return args;
   }

   /**
    * Retrieve the names of the http services of a given http endpoint.
    *
    * @param endpointName Name of the http endpoint whose http services
    *             will be returned.
    * @return Array with the names of the http services running on the
    *         given http endpoint.
    */
   public String[] parseHttpServicesNames(final String endpointName) {
      // Builds the key directly, for example "http.endpoint.default.services". This is the same
      // shape the "http.endpoint." generator gives with the suffix ".services".
      final String[] httpServices =
            parser.parseNames("http.endpoint." + endpointName + ".services");
      LOGGER.trace("HTTP Services names {0}", Arrays.toString(httpServices));
      return httpServices;
   }

   /**
    * Retrieve the configuration of the path of an http service.
    *
    * <p> It throws if required configuration for this http service is
    * missing.
    *
    * @param name Name of the service whose path will be returned.
    * @return String the path of the given service.
    */
   public String getHttpServicePath(final String name,
         final PropertyNameGenerator png) {
      png.setObjectName(name);

      final String path = parser.parseNonNullString(png.nameFor(".path"));
      LOGGER.debug("{0} path is {1} ", name, path);
      return path;
   }

   /**
    * Retrieve the configuration of the servlet of an http service. This is
    * applicable for services of type "servlet".
    *
    * <p> It throws if required configuration for this http service is
    * missing.
    *
    * @param name Name of the service whose servlet name will be
    *             returned.
    * @return String the servlet name of the given service.
    */
   public String getHttpServiceServlet(final String name,
         final PropertyNameGenerator png) {
      png.setObjectName(name);
      final String servlet =
         parser.parseNonNullString(png.nameFor(".servletName"));
      LOGGER.trace("{0} servlet is {1} ", name, servlet);
      return servlet;
   }

   /**
    * Retrieve the configuration of the type of an HTTP service.
    *
    * <p> If no value is configured for this service, the default value
    * "proxy" is returned.
    *
    * @param name Name of the service whose servlet name will be
    *             returned.
    * @return String the type name of the given service.
    */
   public String getHttpServiceType(final String name,
         final PropertyNameGenerator png) {
      png.setObjectName(name);

      String type = parser.parseString(png.nameFor(".type"));
      // Only a null result falls back to "proxy". Any non-null value is returned unchanged,
      // whatever its text.
      if (type == null) {
         LOGGER.debug("Cannot find HTTP service type in config for {0} " +
               "using default type of {1}", name, "proxy");
         type = "proxy";
      }
      LOGGER.trace("{0} type is {1} ", name, type);
      return type;
   }

   /**
    * Retrieve the folder of a static resource http service.
    *
    * <p> It throws if the method is called for service that is not
    * of type static resource.
    *
    * @param name Name of the service whose folder will be returned.
    * @return String the folder of the given service.
    */
   public String getHttpServiceFilepath(final String name,
         final PropertyNameGenerator png) {
      png.setObjectName(name);
      final String filepath =
            parser.parseNonNullString(png.nameFor(".folder"));
      LOGGER.trace("{0} static folder is {1} ", name, filepath);
      return filepath;
   }

   /**
    * Number of requests for the specified interval. Requests from all users
    * are counted.
    *
    * @return Number of requests for the specified interval
    */
   public int getGlobalRequestRateCount() {
      // With the defaults this allows 1500 requests per interval, and getGlobalRequestRateInterval
      // defaults to 1 second.
      final int requestRateCount = parser.parseOptionalPositiveInt(
            "http.request.rate.count", 1500);
      LOGGER.trace("Global request rate count: {0}", requestRateCount);
      return requestRateCount;
   }

   /**
    * Time interval in seconds during which all requests are counted.
    *
    * @return Time interval in seconds during which all requests are counted
    */
   public int getGlobalRequestRateInterval() {
      final int requestRateInterval = parser.parseOptionalPositiveInt(
            "http.request.rate.interval", 1);
      LOGGER.trace("Global request rate interval: {0}", requestRateInterval);
      return requestRateInterval;
   }

   /**
    * Whether to include HTTP headers describing current reequest and queue
    * status.
    *
    * @return true if HTTP headers describing current reequest and queue
    *         status should be included, false otherwise
    */
   public boolean getGlobalRequestRateInsertHeaders() {
      final boolean value = parser.parseOptionalBoolean(
            "http.request.rate.insertHeaders");
      LOGGER.trace("Global request rate insert headers: {0}", value);
      return value;
   }

   /**
    * Number of pending requests that will result in request throttling. Once
    * the throttling kicks in, it will last for the amount of milliseconds
    * specified in the {@code http.request.rate.throttleMs} property.
    *
    * @return Number of pending requests that will result in the request
    *    throttling
    */
   public int getGlobalRequestRateThrottledRequests() {
      final int value = parser.parseOptionalPositiveInt(
            "http.request.rate.throttledRequests", 5);
      LOGGER.trace("Global request rate throttled requests: {0}", value);
      return value;
   }

   /**
    * Time in milliseconds during which all incoming requests will be rejected
    * with 503 Service Unavailable HTTP error code.
    *
    * @return Time in milliseconds during which all incoming requests will be
    *    rejected
    */
   public int getGlobalRequestRateThrottleMs() {
      // The default of 10000 ms is 10 seconds.
      final int value = parser.parseOptionalPositiveInt(
            "http.request.rate.throttleMs", 10000);
      LOGGER.trace("Global request rate throttle miliseconds: {0}",
            value);
      return value;
   }

   /**
    * Length of time in milliseconds that an incoming request will wait if the
    * request queue is full. Once the queue is freed in the specified time,
    * the request will be accepted for execution, otherwise, it will be
    * rejected.
    *
    * @return Length of time in milliseconds that an incoming request will wait
    *    if the request queue is full
    */
   public int getGlobalRequestRateMaxWaitMs() {
      // The default of 50 ms is how long a request waits on a full queue before rejection.
      final int value = parser.parseOptionalPositiveInt(
            "http.request.rate.maxWaitMs", 50);
      LOGGER.trace("Global request rate max wait milliseconds: {0}",
            value);
      return value;
   }

   /**
    * Amount of time in milliseconds for which the queue check will be
    * scheduled after the incoming request is rejected.
    *
    * @return Amount of time in milliseconds for which the queue check will be
    *    scheduled after the incoming request is rejected
    */
   public int getGlobalRequestRateDelayMs() {
      final int value = parser.parseOptionalPositiveInt(
            "http.request.rate.delayMs", 100);
      LOGGER.trace("Global request rate delay milliseconds: {0}", value);
      return value;
   }

   /**
    * Number of anonymous requests for the specified interval. All requests
    * from the anonymous users are counted.
    *
    * @return Number of anonymous requests for the specified interval
    */
   public int getAnonymousRequestRateCount() {
      // With the defaults this allows 3000 requests per 60 second interval, an average of 50 per
      // second.
      final int value = parser.parseOptionalPositiveInt(
            "http.anonymous.request.rate.count", 3000);
      LOGGER.trace("Anonymous request rate count: {0}", value);
      return value;
   }

   /**
    * Time interval in seconds during which incoming requests from the anonymous
    * sources are counted.
    *
    * @return Time interval in seconds during which incoming requests from the
    *    anonymous sources are counted
    */
   public int getAnonymousRequestRateInterval() {
      final int value = parser.parseOptionalPositiveInt(
            "http.anonymous.request.rate.interval", 60);
      LOGGER.trace("Anonymous request rate interval: {0}", value);
      return value;
   }

   /**
    * Number of requests for the specified interval, the numbers of the
    * authorized users and session tokens are counted.
    *
    * @return Number of requests for the specified interval, the numbers of
    *    the authorized users and session tokens are counted
    */
   public int getAuthorizedRequestRateCount() {
      // Defaults to 0 when the key is absent.
      final int value = parser.parseOptionalPositiveInt(
            "http.authorized.request.rate.count", 0);
      LOGGER.trace("Authorized request rate count: {0}", value);
      return value;
   }

   /**
    * Time interval in seconds during which requests are counted for the
    * specific user and session token.
    *
    * @return Time interval in seconds during which requests are counted for
    *    the specific user and session token
    */
   public int getAuthorizedRequestRateInterval() {
      final int value = parser.parseOptionalPositiveInt(
            "http.authorized.request.rate.interval", 60);
      LOGGER.trace("Authorized request rate interval: {0}", value);
      return value;
   }

   /**
    * Names of the methods for which request rate will be limited.
    *
    * @return Names of the methods for which request rate will be limited
    */
   public String[] getRequestRateLimitedMethodNames() {
      final String[] names = parser.parseNames(
            "http.request.rate.method.limits");
      LOGGER.trace("Request rate limited methods: {0}", StringUtils.join(names, ", "));
      return names;
   }

   /**
    * Regex of the method for which request rate will be limited.
    *
    * @param methodName Method name for which request rate limit regex will be returned
    *
    * @return Regex of the method for which request rate will be limited
    */
   public String getRequestRateMethodLimitRegex(final String methodName) {
      // Reads "http.request.rate." + methodName + ".regex". The value comes from parseString, so
      // it can be null when the key is absent.
      final PropertyNameGenerator png = createPropertiesNameGenerator("http.request.rate.",
            methodName);
      final String regex = parser.parseString(png.nameFor(".regex"));
      LOGGER.trace("Request rate limit regex for method {0}: {1}", methodName, regex);
      return regex;
   }

   /**
    * Number of requests for the specified interval, for the specified method.
    *
    * @param methodName Method name for which request rate limit count will be returned
    *
    * @return Number of requests for the specified interval, for the specified method
    */
   public int getRequestRateMethodLimitCount(final String methodName) {
      // Reads "http.request.rate." + methodName + ".count", the same generator shape as the regex
      // lookup.
      final PropertyNameGenerator png = createPropertiesNameGenerator("http.request.rate.",
            methodName);
      final int count = parser.parseOptionalPositiveInt(png.nameFor(".count"));
      LOGGER.trace("Request rate limit count for method {0}: {1}", methodName, count);
      return count;
   }

   /**
    * Time interval in seconds during which requests per the specified method will be counted.
    *
    * @param methodName Method name for which request rate limit time will be returned
    *
    * @return Time interval in seconds during which requests per the specified method will be counted
    */
   public int getRequestRateMethodLimitInterval(final String methodName) {
      final PropertyNameGenerator png = createPropertiesNameGenerator("http.request.rate.",
            methodName);
      final int interval = parser.parseOptionalPositiveInt(png.nameFor(".interval"));
      LOGGER.trace("Request rate limit time for method {0}: {1}", methodName, interval);
      return interval;
   }

    /**
     * Retrieve the configured URI for Lookup Service.
     * Default is 'http://localhost:1080/lookupservice/sdk'
     *
     * @return URI that points to Vcenter Lookup Service.
     * @throws ConfigurationException
     *    In case when the configured the URI is not valid, an exception
     *    is thrown.
     */
    public URI getLsUri() throws ConfigurationException {
        final URI lsUri = parser.parseOptionalUri(
                "ls.uri",
                 "http://localhost:1080/lookupservice/sdk");
        LOGGER.debug("Lookup Service URI is {0}", lsUri);
        return lsUri;
    }

   /**
    * Retrieve the configured valid URI of Component Authority/Manager (SCA).
    *
    * @return URI that points to SCA.
    * @throws ConfigurationException In case when the configured the URI is not
    *            valid or it is blank, an exception is thrown.
    */
   public URI getScaUri() throws ConfigurationException {
      // Uses the same blank test as vimService.uri, but here absence is an error. A missing, empty
      // or whitespace-only sca.uri throws ConfigurationException before any parsing.
      if (StringUtils.isBlank(properties.getProperty("sca.uri"))) {
         LOGGER.error("Sca URI can not be blank.");
         throw new ConfigurationException("Sca URI can not be blank.");
      }
      final URI scaUri = parser.parseUri("sca.uri");
      LOGGER.trace("Sca URI {0}", scaUri);
      return scaUri;
   }

    /**
     * Retrieve the configured URI for STS.
     * Default is 'http://localhost:1080/sts/system-STSService'
     *
     * @return URI that points to STS.
     * @throws ConfigurationException
     *    In case when the configured the URI is not valid, an exception
     *    is thrown.
     */
    public URL getStsUrl() throws ConfigurationException {
       // Falls back to the default URI string when sts.uri is not configured.
       URI uri = getOptionalUri(
             "sts.uri",
             "http://localhost:1080/sts/system-STSService");

       try {
          // toURL throws MalformedURLException when no URL handler exists for the scheme, and that
          // case is wrapped below. For a URI that is not absolute it throws
          // IllegalArgumentException, which is not wrapped and propagates unchecked.
          return uri.toURL();
       } catch (MalformedURLException e) {
          throw new ConfigurationException("Invalid format of " +
                "sts.uri" , e);
       }
    }

    /**
     * Retrieve the configured URI for SSO admin.
     * Default is 'http://localhost:1080/sso-adminserver/system-sdk'
     *
     * @return URI that points to SSO admin.
     * @throws ConfigurationException
     *    In case when the configured the URI is not valid, an exception
     *    is thrown.
     */
   public URI getSsoAdminUri() throws ConfigurationException {
      return getOptionalUri("sso.admin.uri", "http://localhost:1080/sso-adminserver/system-sdk");
   }

   protected URI getOptionalUri(String property, String defaultValue) throws ConfigurationException {
      // This check only logs. The value, blank or not, still goes to parseOptionalUri together
      // with the default, and that call decides the result.
      if (StringUtils.isBlank(properties.getProperty(property))) {
         LOGGER.trace("No {0} property found in configuraiton files.", property);
      }
      URI uri = parser.parseOptionalUri(property, defaultValue);
      LOGGER.debug("{0}: {1}", property, uri);
      return uri;
   }

    /**
     * Get vapi protocol preference, from the most desirable protocol to the
     * least desirable one.
     *
     * @return String[] that points to all available protocols
     *                 in a preference order
     */
   public String[] getVapiProtocolPreference() {
      final String[] vapiProtocols = parser.parseNames("vapi.protocols");
      LOGGER.trace("vAPI Protocol preferences most desiarable to least desirable {0}", StringUtils.join(vapiProtocols, ", "));
      return vapiProtocols;
   }

    /**
     * Retrieve the time to wait for service status, in seconds.
     *
     * @return int the time to wait for service status.
     */
    public int getStateCheckDelaySecProperty() {

       final int stateCheckDelay =
            parser.parseOptionalPositiveInt(
                  "admin.stateCheckDelay");
       LOGGER.trace("State check delay {0}", stateCheckDelay);

       return stateCheckDelay;
    }

    /**
     * Retrieve the socket timeout for HTTP client of Data Service VAPI.
     *
     * @return int the socket timeout for HTTP client of Data Service VAPI.
     */
    public int getDataServiceVapiHttpClientSocketTimeout() {
        return parser.parseInt("ds.vapi.http.soTimeout",
              120000);
    }

   /**
    * Whether api explorer filtering should be enabled.
    *
    * @return boolean the configured apiexplorer.enableFiltering property.
    */
   public boolean getAPIExplorerEnableFiltering() {
      return parser.parseOptionalBoolean("apiexplorer.enableFiltering");
   }

    /**
     * Return api explorer script location.
     *
     * @return {@link String} the configured apiexplorer.scriptLocation property.
     */
    public String getAPIExplorerScriptLocation() {
        return parser.parseString("apiexplorer.scriptLocation");
    }

    /**
     * Return api explorer script output directory.
     *
     * @return {@link String} the configured apiexplorer.scriptOutputDirectory property.
     */
    public String getAPIExplorerScriptOutputDirectory() {
        return parser.parseString("apiexplorer.scriptOutputDirectory");
    }

    /**
     * Return telemetry collector id.
     *
     * @return {@link String} the configured telemetry.collectorId property.
     */
    public String getTelemetryCollectorId() {
        String collectorId = parser.parseString("telemetry.collectorId");
        // Only a null result falls back to the default ID. Any non-null value is returned as read.
        if (collectorId == null) {
            LOGGER.debug("No telemetry collector ID found in config, using default of {0}",
                  "vSphere.vapi.6_7");
            collectorId = "vSphere.vapi.6_7";
        }
        LOGGER.trace("Telemetry collector ID is {0} ", collectorId);

        return collectorId;
    }

    /**
     * Return telemetry send interval (in minutes).
     *
     * @return int the configured telemetry.send.interval property.
     */
    public int getTelemetrySendInterval() {
        int interval = parser.parseInt("telemetry.send.interval",
              10);
        // The parseInt default only covers an absent key. An explicit 0 or negative value is also
        // replaced by 10 minutes here, so the returned interval is always at least 1.
        if (interval <= 0) {
           LOGGER.warn("Telemetry send interval is non-positive {0}, using default of {1} minutes",
                 interval, 10);
           interval = 10;
        }

        LOGGER.trace("Telemetry send interval is {0} minutes", interval);

        return interval;
    }

    /**
     * Return the configured list of supported VC versions, or the default
     * list if none is configured.
     *
     * @return {@link String} array with supported version numbers.
     */
    public String[] getSupportedVcVersions() {
       String[] versions = parser.parseStringArray(
                   "endpoint.vc.versions",
                   Constants.DEFAULT_SUPPORTED_VC_VERSIONS);

       // The guard avoids building the Arrays.toString text when trace logging is off.
       if (LOGGER.isTraceEnabled()) {
          LOGGER.trace("Vcenter versions are: {0}", Arrays.toString(versions));
       }

       return versions;
    }

    /**
     * Retrieve the lifespan in seconds that should be requested
     * from when issuing an SAML token from STS.
     *
     * @return int the lifespan in seconds requested from STS.
     */
    public int getTokenRequestedLifespan() {
        // The default of 92400 seconds is 25 hours 40 minutes.
        return parser.parseInt("sso.token.requested.lifespan",
                                    92400);
    }

   /**
    * Retrieve the minimum lifespan in seconds that should be returned
    * from when issuing an SAML token for it to be valid by STS.
    *
    * @return int the minimum lifespan in seconds that STS should return.
    */
   public int getTokenMinimalLifespan() {
       // The default of 6000 seconds is 100 minutes, well under the requested lifespan of 92400
       // seconds.
       return parser.parseInt
                  ("sso.token.minimal.lifespan",
                   6000);
    }

    /**
     * Get the maximum size of an http response body, configurable in bytes.
     * If the property is not set, the default value is used.
     *
     * @return The maximum response size in bytes.
     */
    public int getResponseMaxSize() {
       // The default of 7000000 bytes is about 6.68 MiB (7000000 / 1048576).
       final int responseMaxSize =
             parser.parseInt(
                   "http.response.maxSize",
                   7000000);
       LOGGER.trace("Response max size: {0}", responseMaxSize);

       return responseMaxSize;
    }

    /**
     * Get whether service health status should not be set RED for (invalid) providers.
     *
     * @return true if red health status should be skipped for invalid providers.
     */
    public boolean getSkipRedHealthForInvalidProvider() {
       final boolean skip = parser.parseOptionalBoolean("endpoint.healthReport.skipInvalidProvider");
       LOGGER.trace("Skip red health status for invalid provider: {0}", skip);

       return skip;
    }

    /**
     * Retrieve the requests threshold size for a request.
     * Any request below this size will not be subject for request rate limiting.
     *
     * @return Minimum size for a large request
     */
    public int getLargeRequestMinSizeBytes() {
        // Reads "http.request.maxSize". The default of 204800 bytes is 200 KiB.
        final int value = parser.parseOptionalPositiveInt(
              "http.request.maxSize",
              204800);
        LOGGER.trace("Allowed Large Requests: {0}", value);
        return value;
    }

    /**
     * Retrieve the requests threshold size for a request.
     * Any request above this size will not be executed.
     *
     * @return Maximum size for a large request
     */
    public int getLargeRequestMaxSizeBytes() {
        // The default of 5242880 bytes is 5 MiB, which is 25 times the 200 KiB default of
        // getLargeRequestMinSizeBytes.
        final int value = parser.parseOptionalPositiveInt(
              "http.request.largeRequest.maxSize",
              5242880);
        LOGGER.trace("Allowed Large Requests: {0}", value);
        return value;
    }

    /**
     * Retrieve the number of total allowed large requests to be allowed.
     * Other requests above this value are temporary not allowed.
     * The accepted value is zero or positive number.
     *
     * @return Valid number of parallel requests to be allowed.
     */
    public int getMaxAllowedLargeRequestsCount() {
        // Defaults to 20 requests when the key is absent.
        final int value = parser.parseOptionalPositiveInt(
              "http.request.allowed.largerequests",
              20);
        LOGGER.trace("Maximum number of large requests allowed "
              + "to execute operation: {0}", value);
        return value;
    }

    /**
     * Retrieve the number of large requests to execute concurrently on VC.
     * The accepted value is Zero or Positive number.
     *
     * @return Number where 0 means no allowed requests and the positive one
     * means amount of parallel requests to run on VC.
     */
    public int getConcurrentLargeRequestsCount() {
        // Defaults to 3 concurrent requests when the key is absent.
        final int value = parser.parseOptionalPositiveInt(
              "http.request.concurrent.largerequests",
              3);
        LOGGER.trace("Number of large requests that can be concurrently run "
              + "operation: {0}", value);
        return value;
    }

    /**
     * Retrieve the maximum amount of time in milliseconds "allowed" to wait
     * large request to get the pass and be executed on VC.
     * Positive or zero value is valid.
     * In case of zero value - no parallel request are allowed.
     * In case of positive value - the amount of time large request can wait to
     * get the pass for execution on VC.
     *
     * @return The valid amount of time in milliseconds that large request can
     * wait to get the pass for execution on VC.
     */
    public int getAllowedLargeRequestsWaitTime() {
        // The default of 1000 ms is one second.
        final int value = parser.parseOptionalPositiveInt(
              "http.request.allowed.largerequests.waitTime",
              1000);
        LOGGER.trace("Maximum amount of time large requests "
            + "can wait to get pass to execute operation: {0}", value);
        return value;
    }

    /**
     * Retrieve the maximum amount of time in milliseconds "concurrent" to
     * wait for the pass for executing large request on VC.
     * The assumption is that number of requests that can to be run on VC in
     * parallel is known.Positive or zero value is valid.
     * In case of zero value - no parallel request are allowed.
     * In case of positive value - the amount of time large request can wait to
     * get the concurrent pass for execution on VC.
     *
     * @return The amount of time in milliseconds large request can wait
     * to get the concurrent pass for execution on VC.
     */
    public int getConcurrentLargeRequestsWaitTime() {
        // The default of 60000 ms is one minute, 60 times the default wait of
        // getAllowedLargeRequestsWaitTime.
        final int value = parser.parseOptionalPositiveInt(
              "http.request.concurrent.largerequests.waitTime",
              60000);
        LOGGER.trace("Maximum amount of time large requests "
            + "can wait to get concurrent pass to execute operation: {0}", value);
        return value;
    }

    /**
     * Retrieve the delay for trusted certificate refresh.
     * @return Delay for trusted certificate refresh (in milliseconds).
     */
    public long getCertificatesRefreshTimeoutMs() {
        // Defaults to 1000 when the key is absent.
        final int value = parser.parseOptionalPositiveInt(
              "endpoint.sts.trustchain.refresh.timeout",
              1000);
        LOGGER.trace("Trusted root certificates refresh delay: {0}", value);
        // The int from the parser is widened to long on return, so the value is still limited to
        // the int range, at most 2147483647 ms.
        return value;
    }
}
