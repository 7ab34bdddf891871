/*
 * Registers the endpoint's configuration definitions with a remote SCA service configuration
 * manager, and records success as a marker bean so that later state generations do not repeat it.
 * Both buildInitial and rebuild funnel into registerWithSca. That method reads the local
 * properties, endpoint settings and SAML token from the state bean factory, and returns early when
 * the endpoint runs locally. Otherwise it assembles the static endpoint definition plus an
 * optional definition derived from the log4j properties file. It then opens a client, obtains a
 * signed config manager stub, calls setDefinitions and always shuts the client down. Both setters
 * must be called before afterPropertiesSet, which rejects a missing collector or files loader.
 */
package com.vmware.vapi.endpoint.cis;

import com.vmware.sca.util.ScmDataTypes;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.props.EndpointInstanceSettings;
import com.vmware.vapi.state.StateBuilder;
import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.sca.ServiceInstance;
import com.vmware.vim.binding.sca.ServiceInstanceContent;
import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;
import com.vmware.vim.binding.sca.configuration.ServiceConfigurationManager;
import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacet;
import com.vmware.vim.binding.sca.configuration.metadata.XSFacetType;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * The task of this particular builder is to register the endpoint configuration definitions in SCA.
 */
public class ScaRegistrationBuilder implements StateBuilder {

   /**
    * Shared by all instances; used for debug tracing of each registration step and for warn/error
    * reports when a step fails.
    */
   private static final Logger LOGGER = Logger.get(ScaRegistrationBuilder.class);

   /**
    * Option keys attached to property descriptors through options(); opt turns each key into a
    * key/value pair whose value is true, so a descriptor carries only the flags it lists and never
    * a false flag.
    */
   private static final String RO = "ro";
   private static final String H = "hidden";
   private static final String RR = "rebootRequired";

   /**
    * Together with VMODL_VERSION this names the VMODL version that createClient looks up in the
    * version map, and whose version class is handed to the client factory; a name/version pair
    * unknown to the map would leave the lookup without a usable version.
    */
   private static final String VMODL_TYPE = "sca";
   private static final String VMODL_VERSION = "1.0";

   /**
    * Resolves the path given by the log4j.configuration system property into a file in
    * getLog4jConfiguration; set through setFilesLoader and checked for null in afterPropertiesSet.
    */
   private ResourceLoader filesLoader;
   /**
    * Receives a yellow status keyed by a message id whenever registration fails with anything
    * other than an IllegalStateException, in both buildInitial and rebuild.
    */
   private HealthStatusCollector collector;

   /**
    * The fixed definition sent on every registration, always as the first entry of the list; it is
    * named "endpoint.properties.py" and holds a single type descriptor titled "General" that
    * carries every endpoint property. It is built once during class initialization through the
    * static helpers below, and the ArrayList wrapper only serves to produce a PropertyDescriptor
    * array. Each prop call reads name, title key, description key, unit, default, optional,
    * immutable, options, data type and facets, in that order. For example,
    * admin.stateCheckInterval is a mutable mandatory integer with default "240", marked
    * rebootRequired and bounded to 60..172800 inclusive. Defaults are strings even for integer and
    * boolean types. Some entries pass null options rather than an empty array.
    */
   protected static final ConfigurationDefinition ENDPOINT_CONFIG_RESOURCE = new ConfigurationDefinition(
         "endpoint.properties.py",
         type("vAPI Endpoint Properties",
              "General", "Properties for vAPI Endpoint Configuration.",
              new ArrayList<PropertyDescriptor>(Arrays.asList(new PropertyDescriptor[] {
                    prop("admin.stateCheckInterval",
                         "com.vmware.vapi.endpoint.prop.admin.stateCheckInterval.title",
                         "com.vmware.vapi.endpoint.prop.admin.stateCheckInterval.descr",
                         "seconds",
                         "240",
                         false,
                         false,
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(60)), // 1 minute
                               facet(XSFacetType.XSFacetTypeChoice.MAXINCLUSIVE, new Integer(172800))}  // 48 hours
                         ),
                    prop("admin.stateCheckDelay",
                         "com.vmware.vapi.endpoint.prop.admin.stateCheckDelay.title",
                         "com.vmware.vapi.endpoint.prop.admin.stateCheckDelay.descr",
                         "seconds",
                         "240",
                         false,
                         false,
                         options(RO, H),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(60)), // 1 minute
                               facet(XSFacetType.XSFacetTypeChoice.MAXINCLUSIVE, new Integer(172800))}  // 48 hours
                         ),
                    prop("keystores",
                         "com.vmware.vapi.endpoint.prop.keystores.title",
                         "com.vmware.vapi.endpoint.prop.keystores.descr",
                         null,
                         null,
                         false,
                         true,
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("keystore.private.name",
                         "com.vmware.vapi.endpoint.prop.keystore.private.name.title",
                         "com.vmware.vapi.endpoint.prop.keystore.private.name.descr",
                         null,
                         null,
                         false,
                         true,
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("keystore.private.type",
                         "com.vmware.vapi.endpoint.prop.keystore.private.type.title",
                         "com.vmware.vapi.endpoint.prop.keystore.private.type.descr",
                         null,
                         null,
                         false,
                         true,
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("keystore.trusted.name",
                         "com.vmware.vapi.endpoint.prop.keystore.trusted.name.title",
                         "com.vmware.vapi.endpoint.prop.keystore.trusted.name.descr",
                         null,
                         null,
                         false,
                         true,
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("keystore.trusted.type",
                         "com.vmware.vapi.endpoint.prop.keystore.trusted.type.title",
                         "com.vmware.vapi.endpoint.prop.keystore.trusted.type.descr",
                         null,
                         null,
                         false,
                         true,
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("endpoint.instance.id",
                         "com.vmware.vapi.endpoint.prop.endpoint.instance.id.title",
                         "com.vmware.vapi.endpoint.prop.endpoint.instance.id.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("endpoint.instance.ldu.guid",
                         "com.vmware.vapi.endpoint.prop.endpoint.instance.ldu.guid.title",
                         "com.vmware.vapi.endpoint.prop.endpoint.instance.ldu.guid.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("endpoint.instance.user",
                         "com.vmware.vapi.endpoint.prop.endpoint.instance.user.title",
                         "com.vmware.vapi.endpoint.prop.endpoint.instance.user.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("endpoint.instance.key.keystore",
                         "com.vmware.vapi.endpoint.prop.endpoint.instance.key.keystore.title",
                         "com.vmware.vapi.endpoint.prop.endpoint.instance.key.keystore.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("endpoint.instance.key.alias",
                         "com.vmware.vapi.endpoint.prop.endpoint.instance.key.alias.title",
                         "com.vmware.vapi.endpoint.prop.endpoint.instance.key.alias.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("endpoint.instance.trustStore",
                         "com.vmware.vapi.endpoint.prop.endpoint.instance.trustStore.title",
                         "com.vmware.vapi.endpoint.prop.endpoint.instance.trustStore.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("endpoint.serviceName",
                         "com.vmware.vapi.endpoint.prop.endpoint.serviceName.title",
                         "com.vmware.vapi.endpoint.prop.endpoint.serviceName.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("http.service.provider-rest-public.path",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-rest-public.path.title",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-rest-public.path.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("http.service.provider-rest-public.servletName",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-rest-public.servletName.title",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-rest-public.servletName.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("http.service.provider-vapi-public.path",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-vapi-public.path.title",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-vapi-public.path.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("http.service.provider-vapi-public.servletName",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-vapi-public.servletName.title",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-vapi-public.servletName.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    // Should not be modifiable!
                    prop("sca.uri",
                         "com.vmware.vapi.endpoint.prop.sca.uri.title",
                         "com.vmware.vapi.endpoint.prop.sca.uri.descr",
                         null,
                         null,
                         false,
                         true,  // immutable
                         options(RO, H),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    // Should not be modifiable!
                    prop("http.endpoints",
                         "com.vmware.vapi.endpoint.prop.http.endpoints.title",
                         "com.vmware.vapi.endpoint.prop.http.endpoints.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    // Should not be modifiable!
                    prop("http.endpoint.default.protocol",
                         "com.vmware.vapi.endpoint.prop.http.endpoint.default.protocol.title",
                         "com.vmware.vapi.endpoint.prop.http.endpoint.default.protocol.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    // Should not be modifiable!
                    prop("http.endpoint.default.host",
                         "com.vmware.vapi.endpoint.prop.http.endpoint.default.host.title",
                         "com.vmware.vapi.endpoint.prop.http.endpoint.default.host.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("http.endpoint.default.port",
                         "com.vmware.vapi.endpoint.prop.http.endpoint.default.port.title",
                         "com.vmware.vapi.endpoint.prop.http.endpoint.default.port.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H, RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(1))}
                         ),
                    prop("http.endpoint.default.minSpareThreads",
                         "com.vmware.vapi.endpoint.prop.http.endpoint.default.minSpareThreads.title",
                         "com.vmware.vapi.endpoint.prop.http.endpoint.default.minSpareThreads.descr",
                         null,
                         "10",  // default
                         false, // Not optional (mandatory)
                         false, // Mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("http.endpoint.default.maxThreads",
                         "com.vmware.vapi.endpoint.prop.http.endpoint.default.maxThreads.title",
                         "com.vmware.vapi.endpoint.prop.http.endpoint.default.maxThreads.descr",
                         null,
                         "300", // default
                         false, // Not optional (mandatory)
                         false, // Mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(10))}
                         ),
                    prop("http.endpoint.default.maxQueueSize",
                         "com.vmware.vapi.endpoint.prop.http.endpoint.default.maxQueueSize.title",
                         "com.vmware.vapi.endpoint.prop.http.endpoint.default.maxQueueSize.descr",
                         null,
                         "50",  // default
                         false, // Not optional (mandatory)
                         false, // Mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(1))}
                         ),
                    // Should not be modifiable!
                    prop("http.endpoint.default.services",
                         "com.vmware.vapi.endpoint.prop.http.endpoint.default.services.title",
                         "com.vmware.vapi.endpoint.prop.http.endpoint.default.services.descr",
                         null,
                         null,
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("http.service.provider-rest.path",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-rest.path.title",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-rest.path.descr",
                         null,
                         "/site/rest/*",
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("http.service.provider-rest.servletName",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-rest.servletName.title",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-rest.servletName.descr",
                         null,
                         "rest-servlet",
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("http.service.provider-vapi.path",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-vapi.path.title",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-vapi.path.descr",
                         null,
                         "/site/api/*",
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("http.service.provider-vapi.servletName",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-vapi.servletName.title",
                         "com.vmware.vapi.endpoint.prop.http.service.provider-vapi.servletName.descr",
                         null,
                         "vapi-servlet",
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("http.service.health.path",
                         "com.vmware.vapi.endpoint.prop.http.service.health.path.title",
                         "com.vmware.vapi.endpoint.prop.http.service.health.path.descr",
                         null,
                         "/vapiendpoint/health",
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("http.service.health.servletName",
                         "com.vmware.vapi.endpoint.prop.http.service.health.servletName.title",
                         "com.vmware.vapi.endpoint.prop.http.service.health.servletName.descr",
                         null,
                         "health-servlet",
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("http.service.resourcebundle.path",
                         "com.vmware.vapi.endpoint.prop.http.service.resourcebundle.path.title",
                         "com.vmware.vapi.endpoint.prop.http.service.resourcebundle.path.descr",
                         null,
                         "/vapiendpoint/resourcebundle",
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("http.service.resourcebundle.servletName",
                         "com.vmware.vapi.endpoint.prop.http.service.resourcebundle.servletName.title",
                         "com.vmware.vapi.endpoint.prop.http.service.resourcebundle.servletName.descr",
                         null,
                         "resourcebundle-servlet",
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("http.request.maxSize",
                         "com.vmware.vapi.endpoint.prop.http.request.maxSize.title",
                         "com.vmware.vapi.endpoint.prop.http.request.maxSize.descr",
                         "bytes",
                         "0",
                         true,  // optional
                         false, // mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("http.request.inflight.maxCount",
                         "com.vmware.vapi.endpoint.prop.http.request.inflight.maxCount.title",
                         "com.vmware.vapi.endpoint.prop.http.request.inflight.maxCount.descr",
                         "number of requests",
                         "0",
                         true,  // optional
                         false, // mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("http.request.rate.count",
                         "com.vmware.vapi.endpoint.prop.http.request.rate.count.title",
                         "com.vmware.vapi.endpoint.prop.http.request.rate.count.descr",
                         "number of requests",
                         "0",
                         true,  // optional
                         false, // mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("http.request.rate.interval",
                         "com.vmware.vapi.endpoint.prop.http.request.rate.interval.title",
                         "com.vmware.vapi.endpoint.prop.http.request.rate.interval.descr",
                         "seconds",
                         "0",
                         true,  // optional
                         false, // mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("http.anonymous.request.rate.count",
                         "com.vmware.vapi.endpoint.prop.http.anonymous.request.rate.count.title",
                         "com.vmware.vapi.endpoint.prop.http.anonymous.request.rate.count.descr",
                         "number of requests",
                         "0",
                         true,  // optional
                         false, // mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("http.anonymous.request.rate.interval",
                         "com.vmware.vapi.endpoint.prop.http.anonymous.request.rate.interval.title",
                         "com.vmware.vapi.endpoint.prop.http.anonymous.request.rate.interval.descr",
                         "seconds",
                         "0",
                         true,  // optional
                         false, // mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("http.authorized.request.rate.count",
                         "com.vmware.vapi.endpoint.prop.http.authorized.request.rate.count.title",
                         "com.vmware.vapi.endpoint.prop.http.authorized.request.rate.count.descr",
                         "number of requests",
                         "0",
                         true,  // optional
                         false, // mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("http.authorized.request.rate.interval",
                         "com.vmware.vapi.endpoint.prop.http.authorized.request.rate.interval.title",
                         "com.vmware.vapi.endpoint.prop.http.authorized.request.rate.interval.descr",
                         "seconds",
                         "0",
                         true,  // optional
                         false, // mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("http.request.rate.method.limits",
                         "com.vmware.vapi.endpoint.prop.http.request.rate.method.limits.title",
                         "com.vmware.vapi.endpoint.prop.http.request.rate.method.limits.descr",
                         null,
                         "methodlimit1, methodlimit2",
                         true,  // optional
                         true,  // Immutable
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("auth.byToken.trustStore",
                         "com.vmware.vapi.endpoint.prop.auth.byToken.trustStore.title",
                         "com.vmware.vapi.endpoint.prop.auth.byToken.trustStore.descr",
                         null,
                         "",
                         true,  // optional
                         true,  // Immutable
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("auth.byToken.clockToleranceSeconds",
                         "com.vmware.vapi.endpoint.prop.auth.byToken.clockToleranceSeconds.title",
                         "com.vmware.vapi.endpoint.prop.auth.byToken.clockToleranceSeconds.descr",
                         "seconds",
                         "1000",
                         false, // Not optional (mandatory)
                         false, // mutable
                         null,  // options
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("auth.byToken.maxRequestAgeSeconds",
                         "com.vmware.vapi.endpoint.prop.auth.byToken.maxRequestAgeSeconds.title",
                         "com.vmware.vapi.endpoint.prop.auth.byToken.maxRequestAgeSeconds.descr",
                         "seconds",
                         "14400",
                         false, // Not optional (mandatory)
                         false, // mutable
                         null,  // options
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("auth.byToken.bearerTokenEnabled",
                         "com.vmware.vapi.endpoint.prop.auth.byToken.bearerTokenEnabled.title",
                         "com.vmware.vapi.endpoint.prop.auth.byToken.bearerTokenEnabled.descr",
                         "true/false",
                         "true",
                         false, // Not optional (mandatory)
                         false, // mutable
                         null,  // options
                         type(ScmDataTypes.BOOLEAN.toString()),
                         null),
                    prop("auth.byUsername.userPassEnabled",
                         "com.vmware.vapi.endpoint.prop.auth.byUsername.userPassEnabled.title",
                         "com.vmware.vapi.endpoint.prop.auth.byUsername.userPassEnabled.descr",
                         "true/false",
                         "true",
                         false, // Not optional (mandatory)
                         false, // mutable
                         null,  // options
                         type(ScmDataTypes.BOOLEAN.toString()),
                         null),
                    prop("session.maxSessionCount",
                         "com.vmware.vapi.endpoint.prop.session.maxSessionCount.title",
                         "com.vmware.vapi.endpoint.prop.session.maxSessionCount.descr",
                         null,
                         "1000",
                         true,  // optional
                         false, // mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("session.maxSessionIdleMilliseconds",
                         "com.vmware.vapi.endpoint.prop.session.maxSessionIdleMilliseconds.title",
                         "com.vmware.vapi.endpoint.prop.session.maxSessionIdleMilliseconds.descr",
                         "milliseconds",
                         "3600000",
                         false, // Not optional (mandatory)
                         false, // mutable
                         null,  // options
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("session.minSessionLifespanMilliseconds",
                         "com.vmware.vapi.endpoint.prop.session.minSessionLifespanMilliseconds.title",
                         "com.vmware.vapi.endpoint.prop.session.minSessionLifespanMilliseconds.descr",
                         "milliseconds",
                         "86400000",
                         false, // Not optional (mandatory)
                         false, // mutable
                         null,  // options
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("session.maxSessionLifespanMilliseconds",
                         "com.vmware.vapi.endpoint.prop.session.maxSessionLifespanMilliseconds.title",
                         "com.vmware.vapi.endpoint.prop.session.maxSessionLifespanMilliseconds.descr",
                         "milliseconds",
                         "172800000",
                         false, // Not optional (mandatory)
                         false, // mutable
                         null,  // options
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    // Should not be modifiable!
                    prop("vapi.protocols",
                         "com.vmware.vapi.endpoint.prop.vapi.protocols.title",
                         "com.vmware.vapi.endpoint.prop.vapi.protocols.descr",
                         null,
                         "vapi.json.http,vapi.json.https",
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("rest.enableBasicAuthentication",
                         "com.vmware.vapi.endpoint.prop.rest.enableBasicAuthentication.title",
                         "com.vmware.vapi.endpoint.prop.rest.enableBasicAuthentication.descr",
                         "true/false",
                         "false",
                         true,  // optional
                         false, // mutable
                         null,  // options
                         type(ScmDataTypes.BOOLEAN.toString()),
                         null),
                    prop("rest.enableUrlDeserialization",
                         "com.vmware.vapi.endpoint.prop.rest.enableUrlDeserialization.title",
                         "com.vmware.vapi.endpoint.prop.rest.enableUrlDeserialization.descr",
                         "true/false",
                         "false",
                         true,  // optional
                         false, // mutable
                         null,  // options
                         type(ScmDataTypes.BOOLEAN.toString()),
                         null),
                    prop("rest.enableCookieAuthentication",
                         "com.vmware.vapi.endpoint.prop.rest.enableCookieAuthentication.title",
                         "com.vmware.vapi.endpoint.prop.rest.enableCookieAuthentication.descr",
                         "true/false",
                         "false",
                         true,  // optional
                         false, // mutable
                         null,  // options
                         type(ScmDataTypes.BOOLEAN.toString()),
                         null),
                    prop("vimService.uri",
                         "com.vmware.vapi.endpoint.prop.vimService.uri.title",
                         "com.vmware.vapi.endpoint.prop.vimService.uri.descr",
                         null,
                         "",
                         true,  // optional
                         false, // mutable
                         null,  // options
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("vimService.maxConnections",
                         "com.vmware.vapi.endpoint.prop.vimService.maxConnections.title",
                         "com.vmware.vapi.endpoint.prop.vimService.maxConnections.descr",
                         null,
                         "10",
                         false, // Not optional (mandatory)
                         false,  // mutable
                         null,  // options
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("diagnostics.enabled",
                         "com.vmware.vapi.endpoint.prop.diagnostics.enabled.title",
                         "com.vmware.vapi.endpoint.prop.diagnostics.enabled.descr",
                         "true/false",
                         "false",
                         false ,// Not optional (mandatory)
                         false,
                         options(RO, H),
                         type(ScmDataTypes.BOOLEAN.toString()),
                         null),
                    prop("vapi.http.soTimeout",
                         "com.vmware.vapi.endpoint.prop.vapi.http.soTimeout.title",
                         "com.vmware.vapi.endpoint.prop.vapi.http.soTimeout.descr",
                         "milliseconds",
                         "1200000",
                         true,  // optional
                         false, // mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("vapi.http.timeout",
                         "com.vmware.vapi.endpoint.prop.vapi.http.timeout.title",
                         "com.vmware.vapi.endpoint.prop.vapi.http.timeout.descr",
                         "milliseconds",
                         "15000",
                         true,  // optional
                         false, // mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("vapi.http.maxConnections",
                         "com.vmware.vapi.endpoint.prop.vapi.http.maxConnections.title",
                         "com.vmware.vapi.endpoint.prop.vapi.http.maxConnections.descr",
                         "number of connections",
                         "2000",
                         true,  // optional
                         false, // mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(1))}
                         ),
                    prop("vapi.http.maxConnectionsPerRoute",
                         "com.vmware.vapi.endpoint.prop.vapi.http.maxConnectionsPerRoute.title",
                         "com.vmware.vapi.endpoint.prop.vapi.http.maxConnectionsPerRoute.descr",
                         "number of connections",
                         "600",
                         true,  // optional
                         false, // mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(1))}
                         ),
                    prop("vapi.http.ioThreads",
                         "com.vmware.vapi.endpoint.prop.vapi.http.ioThreads.title",
                         "com.vmware.vapi.endpoint.prop.vapi.http.ioThreads.descr",
                         "number of connections",
                         "2",
                         true,  // optional
                         false, // mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(1))}
                         ),
                    prop("cloudvm.components",
                         "com.vmware.vapi.endpoint.prop.vapi.cloudvm.components.title",
                         "com.vmware.vapi.endpoint.prop.vapi.cloudvm.components.descr",
                         null,
                         null,
                         false, // not optional
                         false,
                         null,
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("vapi.http.keepAliveDuration",
                         "com.vmware.vapi.endpoint.prop.vapi.http.keepAliveDuration.title",
                         "com.vmware.vapi.endpoint.prop.vapi.http.keepAliveDuration.descr",
                         "milliseconds",
                         "30000",
                         true, // optional
                         false, // mutable
                         options(RR),
                         type(ScmDataTypes.INTEGER.toString()),
                         new XSFacet[] {
                               facet(XSFacetType.XSFacetTypeChoice.MININCLUSIVE, new Integer(0))}
                         ),
                    prop("http.service.vcenter.path",
                         "com.vmware.vapi.endpoint.prop.http.service.vcenter.path.title",
                         "com.vmware.vapi.endpoint.prop.http.service.vcenter.path.descr",
                         null,
                         "/vcenter",
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null),
                    prop("http.service.vcenter.servletName",
                         "com.vmware.vapi.endpoint.prop.http.service.vcenter.servletName.title",
                         "com.vmware.vapi.endpoint.prop.http.service.vcenter.servletName.descr",
                         null,
                         "vcenter-servlet",
                         false, // Not optional (mandatory)
                         true,  // Immutable
                         options(RO, H, RR),
                         type(ScmDataTypes.STRING.toString()),
                         null)
              })).toArray(new PropertyDescriptor[0])));

   /**
    * Runs on the first build of the state bean context; success is remembered only through the
    * marker singleton, which rebuild inspects in the previous generation.
    */
   @Override public void buildInitial(GenericApplicationContext stateBeansContext) throws Exception {
      try {
         // When the endpoint is started locally this returns normally without contacting SCA, so
         // the marker is still registered and rebuild will not retry later.
         registerWithSca(stateBeansContext);
         // Registered only after registerWithSca completes without throwing; its presence is the
         // sole signal rebuild uses to skip re-registration, so moving this before the call would
         // make a failed attempt look successful.
         stateBeansContext.getBeanFactory().registerSingleton("scaRegistrationPassedMarker", new Object());
      } catch (IllegalStateException e) {
         // Rethrow IllegalStateExceptions
         throw e;
      } catch (Exception e) {
         // Any other failure, such as a network, bean lookup or log4j file error, is absorbed here
         // so that startup continues; no marker is registered, which makes the next rebuild retry.
         LOGGER.warn(e, "Failed to register with SCA");
         // Reports degraded health instead of failing the build; the same message key is used by
         // the retry path in rebuild.
         collector.yellow("com.vmware.vapi.endpoint.failedToRegisterWithSca");
      }
   }

   /**
    * Carries the registration outcome into a new generation of state beans: a successful earlier
    * registration is reused, and a missing one is retried, with the same error handling as
    * buildInitial.
    */
   @Override public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext) throws Exception {
      // The marker is looked up in the currently active factory, not the new one, because the new
      // context does not hold it yet at this point.
      boolean isSCARegistrationOK = active.containsBean("scaRegistrationPassedMarker");
      ConfigurableListableBeanFactory stateBeansRegistry = stateBeansContext.getBeanFactory();
      if (isSCARegistrationOK) {
         LOGGER.debug("No need to re-register with SCA.");
         // The same marker instance is copied into the new registry so that it survives any number
         // of later rebuilds without a new contact to SCA.
         Object marker = active.getBean("scaRegistrationPassedMarker");
         stateBeansRegistry.registerSingleton("scaRegistrationPassedMarker", marker);
      } else {
         LOGGER.debug("Retrying SCA registration ...");
         try {
            // Retries the whole registration, including bean lookups and log4j parsing, against
            // the new generation's beans; the marker is added only if this returns normally.
            registerWithSca(stateBeansContext);
            stateBeansRegistry.registerSingleton("scaRegistrationPassedMarker", new Object());
         } catch (IllegalStateException e) {
            // Rethrow IllegalStateExceptions
            throw e;
         } catch (Exception e) {
            // As in buildInitial, the failure is logged and reported as yellow health, and the
            // marker stays absent so a later rebuild tries again.
            LOGGER.warn(e, "Failed to register with SCA");
            collector.yellow("com.vmware.vapi.endpoint.failedToRegisterWithSca");
         }
      }
      // This builder never asks for further rebuild work; an IllegalStateException escapes before
      // reaching this return.
      return RebuildResult.NONE;
   }

   /**
    * Fixed identifier for this builder, returned unchanged on every call.
    */
   @Override public String name() {
      return "sca-registration-builder";
   }

   /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    *                    Injected dependencies
    * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

   public void setFilesLoader(ResourceLoader filesLoader) {
      // Must be set before afterPropertiesSet runs; it is needed only when the log4j.configuration
      // system property is present.
      this.filesLoader = filesLoader;
   }

   public void setHealthStatusCollector(HealthStatusCollector collector) {
      // Must be set before afterPropertiesSet runs; it is used only on the failure paths.
      this.collector = collector;
   }

   /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    *                   Internals
    * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

   protected Client createClient(URI url, KeyStore trustStore) {
      // Builds a VMOMI client for the given URI whose HTTP layer verifies the server against the
      // supplied trust store; registerWithSca must shut it down when done.
      try {
         // The VMODL type map must know the SCA types before the version lookup below and before
         // createServiceInstance asks the type map for ServiceInstance, so this runs first.
         initVmodlContext();

         VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
         // Looks up the version registered for the "sca" type name at "1.0"; its version class
         // selects the protocol version the client speaks.
         VmodlVersion version = versionMap.findVersion(VMODL_TYPE, VMODL_VERSION);
         HttpClientConfiguration config = HttpClientConfiguration.Factory.newInstance();
         // The trust store comes from the endpoint instance settings in registerWithSca and is
         // what the HTTPS connection to the SCA URI is checked against.
         config.getHttpConfiguration().setTrustStore(trustStore);
         return Client.Factory.createClient(url, version.getVersionClass(), config);
      } catch (Exception e) {
         // Logs and rethrows the same exception; no throws clause is needed because Java's precise
         // rethrow lets only unchecked exceptions reach this point.
         LOGGER.error(e, "Cannot create SCA client!");
         throw e;
      }
   }

   /**
    * Returns a stub for the root managed object; this relies on createClient having initialized
    * the VMODL context, otherwise the type map lookup below may find no type.
    */
   protected ServiceInstance createServiceInstance(Client client) {
      // The managed object reference needs the WSDL type name of ServiceInstance together with the
      // fixed key "ServiceInstance" to address the root object on the server.
      String wsdlName = VmodlTypeMap.Factory.getTypeMap().getVmodlType(ServiceInstance.class).getWsdlName();
      return client.createStub(ServiceInstance.class,
                               new ManagedObjectReference(wsdlName, "ServiceInstance"));
   }

   /**
    * Returns null when no log4j configuration is named, which buildLog4jConfigurationDefinition
    * treats as "no logging definition"; overridable so other sources can supply the file.
    */
   protected File getLog4jConfiguration() throws IOException {
      // The path comes from the JVM system property, not from the endpoint properties, so it can
      // differ per process.
      String log4jConfigFilePath = System.getProperty("log4j.configuration");
      if (log4jConfigFilePath != null) {
         // Resolves the path through the injected loader, so a prefix understood by that loader is
         // honoured; getFile throws an IOException when the resource cannot be resolved to a file
         // on the file system.
         Resource r = filesLoader.getResource(log4jConfigFilePath);
         return r.getFile();
      }
      return null;
   }

   /**
    * Loads the file with java.util.Properties rules; duplicate keys keep the last value read, and
    * FileReader decodes with the platform default charset.
    */
   protected Properties readPropertiesFile(File file) throws IOException {
      Properties props = new Properties();
      // Try-with-resources closes the reader whether load succeeds or throws.
      try (FileReader reader = new FileReader(file)) {
         props.load(reader);
      } catch (IOException ex) {
         // Read and open failures propagate unchanged, so parseLog4jConfiguration can log them by
         // type and rethrow.
         throw ex;
      }
      return props;
   }

   /**
    * Registers the current vAPI Endpoint instance within SCA.
    * 
    * @param stateBeansFactory
    *          new generation of state beans/services
    * @throws Exception
    *          if the registration fails
    */
   protected void registerWithSca(final BeanFactory stateBeansFactory) throws Exception {
      // Required bean; if it is missing the lookup throws, which the callers treat as a failed
      // registration unless the exception is an IllegalStateException.
      Properties localProperties = stateBeansFactory.getBean("localProperties",
                                                             Properties.class);
      // Wraps the raw properties to answer isLocal, getScaUri and getServiceName below.
      PropertiesConfigurationHelper properties = new PropertiesConfigurationHelper(
            localProperties);

      // If endpoint is started locally, do nothing!
      if (properties.isLocal()) {
         // Returning here counts as success for the callers, so a local endpoint gets the marker
         // without any SCA contact.
         LOGGER.debug("Skipping SCA registration (endpoint is started locally)!");
         return;
      }

      // All bean lookups happen before any network work, so a missing bean fails the attempt
      // before a client is opened.
      EndpointInstanceSettings endpointSettings = stateBeansFactory.getBean(
            "endpointInstanceSettings", EndpointInstanceSettings.class);
      // The SAML token and the private key below are paired in setAuthContext to sign calls made
      // through the config manager stub.
      SamlToken token = stateBeansFactory.getBean("samlToken", SamlToken.class);
      PrivateKey pk = endpointSettings.getPrivateKey();
      // Passed to createClient to verify the SCA server's certificate.
      KeyStore ts = endpointSettings.getTrustStore();

      // Order matters only for the array sent to SCA: the endpoint definition always comes first
      // and the logging definition, when present, second.
      List<ConfigurationDefinition> configDefinitions = new LinkedList<ConfigurationDefinition>();
      configDefinitions.add(ENDPOINT_CONFIG_RESOURCE);

      // Parsing happens before the client is created, so a log4j read error aborts the attempt
      // with nothing to shut down.
      ConfigurationDefinition log4jConfigResource = buildLog4jConfigurationDefinition();
      // A null result means either no log4j file was named or the file yielded no properties; in
      // both cases only the endpoint definition is sent.
      if (log4jConfigResource != null) {
         configDefinitions.add(log4jConfigResource);
      }

      // The target URI is taken from the endpoint properties and logged at debug level before
      // connecting.
      URI scaSdkUrl = properties.getScaUri();
      LOGGER.debug("Scasdk url is {0}", scaSdkUrl);
      // Starts as null so the finally block shuts down only a client that was actually created; if
      // createClient throws, there is nothing to close.
      Client client = null;
      try {
         client = createClient(scaSdkUrl, ts);
         // Performs a remote call to fetch the service content before any definition is sent, so a
         // connection or authentication problem surfaces here.
         ServiceConfigurationManager configManager = getConfigManager(client, token, pk);
         try {
            // Sends every definition in one call, keyed by the service name from the endpoint
            // properties; the array is sized exactly from the list.
            configManager.setDefinitions(properties.getServiceName(), configDefinitions
                  .toArray(new ConfigurationDefinition[configDefinitions.size()]));
            LOGGER.debug("vAPI Endpoint properties registered to SCA!");
         } catch (Exception e) {
            // Logged at error level with the cause and rethrown, so the callers record the failure
            // and withhold the marker.
            LOGGER.error(e, "Cannot register vAPI Endpoint properties to SCA!");
            throw e;
         }
      } finally {
         // Runs on success and on failure alike, so the client is released regardless of whether
         // setDefinitions threw.
         if (client != null) {
            try {
               // Shutdown errors are caught in their own try so they neither replace an exception
               // already in flight nor turn a successful registration into a failure.
               client.shutdown();
               LOGGER.debug("SCA client shut down!");
            } catch (Exception e) {
               // Only logged; the registration outcome is decided by the steps above.
               LOGGER.error(e, "Cannot shut down SCA client!");
            }
         }
      }
   }

   /**
    * Produces the "endpoint.logging.py" definition from the log4j file, or null when there is no
    * file or no usable key; IOExceptions from resolving or reading the file propagate to
    * registerWithSca.
    */
   private ConfigurationDefinition buildLog4jConfigurationDefinition() throws IOException {
      // Stays null unless a file is found and at least one property survives parsing.
      ConfigurationDefinition result = null;
      File log4jConfigFile = getLog4jConfiguration();
      if (log4jConfigFile != null) {
         LOGGER.debug("Parsing log4j configuration ...");
         // parseLog4jConfiguration either returns a list or throws, so size() below is never
         // called on null.
         List<PropertyDescriptor> log4jProperties = parseLog4jConfiguration(log4jConfigFile);
         // A file that is empty, or that only holds the excluded syslog threshold key, yields an
         // empty list and therefore no logging definition, rather than a type with zero
         // properties.
         if (log4jProperties.size() > 0) {
            // Wraps the parsed descriptors in a single type descriptor titled "Logging", mirroring
            // how the endpoint definition uses "General".
            result = new ConfigurationDefinition("endpoint.logging.py",
                  type("vAPI Endpoint Logging Properties", "Logging",
                       "Logging properties for vAPI Endpoint.",
                       log4jProperties.toArray(new PropertyDescriptor[log4jProperties.size()])));
         }
      } else {
         // Reached when getLog4jConfiguration returns null, i.e. the system property is unset.
         LOGGER.debug("log4j configuration is not specified and will not be parsed!");
      }
      return result;
   }

   /**
    * Walks from the root service instance to the configuration manager and signs that stub,
    * returning it ready for setDefinitions.
    */
   private ServiceConfigurationManager getConfigManager(Client client, SamlToken token,
                                                        PrivateKey pk) {
      // Depends on the VMODL context that createClient initialized, which is why registerWithSca
      // creates the client first.
      ServiceInstance scaService = createServiceInstance(client);
      // This call goes through the root stub, which carries no request context here; only the
      // config manager stub gets the signing context below.
      ServiceInstanceContent serviceContent = scaService.retrieveServiceInstanceContent();
      // The returned content supplies the managed object reference of the configuration manager,
      // from which a typed stub is created on the same client.
      ServiceConfigurationManager configManager = client.createStub(
            ServiceConfigurationManager.class, serviceContent.getConfigManager());
      // The cast relies on the client returning stubs that implement Stub; without the request
      // context, setDefinitions would be sent unsigned.
      setAuthContext((Stub) configManager, token, pk);
      return configManager;
   }

   /**
    * Turns each key of the log4j properties file into a mutable, mandatory, reboot-required string
    * descriptor whose default is the value read from the file.
    */
   private List<PropertyDescriptor> parseLog4jConfiguration(File log4jConfigFile)
         throws FileNotFoundException, IOException {
      // Assigned only after the file has been read; since every caught exception is rethrown, the
      // method never returns null.
      List<PropertyDescriptor> result = null;
      try {
         Properties props = readPropertiesFile(log4jConfigFile);
         result = new LinkedList<PropertyDescriptor>();
         // Enumeration order follows the hash table inside Properties, not line order in the file,
         // so the resulting descriptor order is not the file's order.
         Enumeration<?> propertyKeys = props.propertyNames();
         while (propertyKeys.hasMoreElements()) {
            // The casts hold because Properties.load stores only string keys and values.
            String key = (String) propertyKeys.nextElement();
            String val = (String) props.get(key);
            // This single key is dropped; for example, a file with three keys including this one
            // yields two descriptors.
            if ("log4j.appender.syslog.threshold".equals(key)) {
               // The syslog threshold is not registered
               continue;
            } else {
               // The raw key stands in for both title and description, unlike the endpoint table,
               // which uses message keys.
               PropertyDescriptor prop = prop(key,
                                              // The property name is used as title
                                              key,
                                              // and as description
                                              key,
                                              // No units
                                              null,
                                              // Default value, as read from the
                                              // log4j configuration file
                                              val,
                                              // Not optional
                                              false,
                                              // Mutable
                                              false,
                                              // Changes require a reboot
                                              options(RR),
                                              // String property type
                                              type(ScmDataTypes.STRING.toString()),
                                              // No facets
                                              null);
               // Duplicate keys cannot occur here because the properties table already collapsed
               // them to the last value read.
               result.add(prop);
            }
         }
      } catch (FileNotFoundException e) {
         // FileNotFoundException must be caught before IOException, its superclass, or the
         // compiler rejects the IOException clause; each case is logged at debug level with the
         // absolute path and rethrown unchanged.
         LOGGER.debug(e, "log4j configuration file {0} not found!",
                      log4jConfigFile.getAbsolutePath());
         throw e;
      } catch (SecurityException e) {
         // SecurityException is unchecked and can come from opening the file when read access is
         // denied; it is rethrown so the callers treat it as a failed registration.
         LOGGER.debug(e, "log4j configuration file {0} cannot be opened!",
                      log4jConfigFile.getAbsolutePath());
         throw e;
      } catch (IOException e) {
         // Any other read failure, such as a malformed escape in the file, ends up here.
         LOGGER.debug(e, "Error occurred while reading log4j configuration file {0}",
                      log4jConfigFile.getAbsolutePath());
         throw e;
      }
      return result;
   }

   /**
    * Attaches a fresh request context that signs subsequent calls through this stub with the given
    * private key and SAML token; each stub gets its own context object.
    */
   private void setAuthContext(Stub stub, SamlToken token, PrivateKey privateKey) {
      RequestContextImpl ctx = new RequestContextImpl();
      SignInfoImpl authInfo = new SignInfoImpl(privateKey, token);
      // The sign info must be set on the context before the context is installed on the stub.
      ctx.setSignInfo(authInfo);
      stub._setRequestContext(ctx);
   }

   /**
    * Loads the VMODL types of the ServiceInstance package once per process; later calls find the
    * type already mapped and do nothing.
    */
   private void initVmodlContext() {
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(ServiceInstance.class);
      // A null lookup means the package has not been loaded into the type map yet.
      if (vmodlType == null) {
         String pkg = ServiceInstance.class.getPackage().getName();
         try {
            // Loads every type in the ServiceInstance package; the exception caught below covers
            // the case where the context was loaded by other code after the null check.
            VmodlContext.initContext(new String[] {pkg});
         } catch (VmodlAlreadyLoadedException e) {
            // Already loaded, nothing to do
         }
      }
   }

   // Following methods provide abbreviations for creating nested property descriptors

   private static TypeDescriptor type(String name) {
      // Shorthand for a data type reference such as a ScmDataTypes value: the name doubles as
      // title, with no description and no nested properties.
      return type(name, name, null, null);
   }

   private static TypeDescriptor type(String name, String title, String desc,
                                      PropertyDescriptor[] props) {
      // Both the shorthand and the full type descriptors go through here; the two null arguments
      // are passed the same way for every type built in this class.
      return new TypeDescriptor(name, title, desc, null, null, props);
   }

   /**
    * Converts flag names to key/value pairs in the given order; calling it with no arguments
    * yields an empty array, which is distinct from the null that some table entries pass directly.
    */
   private static KeyAnyValue[] options(String... options) {
      KeyAnyValue[] result = new KeyAnyValue[options.length];
      for (int i = 0; i < options.length; ++i) {
         result[i] = opt(options[i]);
      }
      return result;
   }

   private static KeyAnyValue opt(String option) {
      // Every option is a new object with value true, for example options(RO, H) gives two pairs,
      // ro=true and hidden=true.
      KeyAnyValue result = new KeyAnyValueImpl();
      result.setKey(option);
      result.setValue(true);
      return result;
   }

   /**
    * Converts a facet choice into a facet type through its string form and pairs it with the
    * bound, e.g. MININCLUSIVE with 60 gives a lower bound of 60 inclusive.
    */
   private static XSFacet facet(XSFacetType.XSFacetTypeChoice type, Object value) {
      return new XSFacet(new XSFacetType(type.toString()), value);
   }

   /**
    * Reorders arguments for the PropertyDescriptor constructor, which takes options before unit
    * and places optional, the default and immutable at the end; the table entries follow this
    * helper's order, not the constructor's.
    */
   private static PropertyDescriptor prop(String name, String title, String desc, String unit,
                                          String defaultValue, boolean optional,
                                          boolean immutable, KeyAnyValue[] options,
                                          TypeDescriptor type, XSFacet[] facets) {
      return new PropertyDescriptor(name, title, desc, options, unit, type, facets, optional,
            defaultValue, immutable);
   }

   /**
    * Fails fast with a NullPointerException naming the missing dependency, so a builder missing
    * either setter is rejected at configuration time instead of failing later inside a
    * registration attempt.
    */
   @Override public void afterPropertiesSet() throws Exception {
      Objects.requireNonNull(collector, "collector");
      Objects.requireNonNull(filesLoader, "filesLoader");
   }
}
