package com.vmware.vapi.endpoint.config;

/**
 * Constants used by the config package
 */
public class Constants {

   // ******************************************************************************
   // * Configuration constants
   // ******************************************************************************

   // General constants

   /** The separator that separates names in a list of names from the configuration */
   static final String NAMES_SEPARATOR = ",";

   static final String ADMIN_PREFIX = "admin";

   /**
    * Begins with a dot, so appending it to ADMIN_PREFIX gives "admin.stateCheckInterval".
    */
   static final String STATE_CHECK_INTERVAL_SEC = ".stateCheckInterval";

   static final String STATE_CHECK_DELAY_SEC = ".stateCheckDelay";

   // Keystore constants

   static final String KEYSTORES = "keystores";

   /**
    * This prefix ends with a dot and the suffixes below start with one. So prefix + name + suffix
    * reads, for example, "keystore.main.path", and a name must not carry its own dots at either
    * end.
    */
   static final String KEYSTORE_PREFIX = "keystore.";

   static final String KEYSTORE_PATH_SUFIX = ".path";

   static final String KEYSTORE_PASSWORD_SUFIX = ".password";

   static final String KEYSTORE_TYPE_SUFIX = ".type";

   /**
    * Shares the ".name" spelling with no other keystore suffix, so it cannot collide with ".path",
    * ".password" or ".type" under the same keystore name.
    */
   static final String KEYSTORE_VECS_NAME_SUFIX = ".name";

   // Common configuration keys

   public static final String DEBUG_RUN_LOCAL = "debug.runLocal";

   public static final String ENDPOINT_SERVICE_NAME = "endpoint.serviceName";

   // HTTP endpoint constants

   public static final String HTTP_ENDPOINTS = "http.endpoints";

   /**
    * Endpoint keys follow the same pattern, for example "http.endpoint.public.port".
    */
   public static final String HTTP_ENDPOINT_PREFIX = "http.endpoint.";

   public static final String HTTP_ENDPOINT_PROTOCOL_SUFFIX = ".protocol";

   public static final String HTTP_ENDPOINT_HOST_SUFFIX = ".host";

   public static final String HTTP_ENDPOINT_PORT_SUFFIX = ".port";

   public static final String HTTP_ENDPOINT_MIN_THREADS_SUFFIX = ".minSpareThreads";

   public static final String HTTP_ENDPOINT_MAX_THREADS_SUFFIX = ".maxThreads";

   public static final String HTTP_ENDPOINT_MAX_QUEUE_SIZE_SUFFIX = ".maxQueueSize";

   public static final String HTTP_ENDPOINT_HEADER_SIZE_SUFFIX = ".requestHeaderSize";

   /**
    * A two-segment suffix, for example "http.endpoint.public.key.keystore". It therefore does not
    * clash with HTTP_ENDPOINT_KEY_PASS_SUFFIX, which shares the ".key" segment.
    */
   public static final String HTTP_ENDPOINT_KEYSTORE_SUFFIX = ".key.keystore";

   public static final String HTTP_ENDPOINT_KEY_PASS_SUFFIX = ".key.password";

   public static final String HTTP_ENDPOINT_TRUSTSTORE_SUFFIX = ".truststore";

   public static final String HTTP_ENDPOINT_SERVICES_SUFFIX = ".services";

   public static final String HTTP_ENDPOINT_MAX_CONNECTIONS_SUFFIX = ".maxConnections";

   public static final String HTTP_ENDPOINT_PROTOCOL_HTTP_VALUE = "http";

   public static final String HTTP_ENDPOINT_PROTOCOL_HTTPS_VALUE = "https";

   /** Default http endpoint header size */
   public static final int DEFAULT_HTTP_ENDPOINT_HEADER_SIZE = 16384;

   public static final int DEFAULT_HTTP_ENDPOINT_MAX_CONNECTIONS = 550;

   // HTTP service constants

   public static final String HTTP_SERVICE_PREFIX = "http.service.";

   /**
    * The same text as KEYSTORE_PATH_SUFIX. Only the different prefix keeps service and keystore
    * keys apart.
    */
   public static final String HTTP_SERVICE_PATH_SUFFIX = ".path";

   public static final String HTTP_SERVICE_SERVLET_SUFFIX = ".servletName";

   public static final String HTTP_SERVICE_TYPE_SUFFIX = ".type";

   public static final String HTTP_SERVICE_FILEPATH_SUFFIX = ".folder";

   public static final String DEFAULT_HTTP_SERVICE_TYPE = "proxy";

   // Filtering/throttling constants

   public static final String REQUEST_MAX_SIZE = "http.request.maxSize";

   public static final String REQEUST_RATE_LIMITER_REGEX_SUFFIX = ".regex";

   public static final String REQEUST_RATE_LIMITER_COUNT_SUFFIX = ".count";

   public static final String REQEUST_RATE_LIMITER_INTERVAL_SUFFIX = ".interval";

   public static final String REQEUST_RATE_LIMITER_INSERT_HEADERS = ".insertHeaders";

   /**
    * Per their key strings, the delay, max wait and throttle values are in milliseconds.
    */
   public static final String REQEUST_RATE_LIMITER_DELAY = ".delayMs";

   public static final String REQEUST_RATE_LIMITER_MAX_WAIT = ".maxWaitMs";

   public static final String REQEUST_RATE_LIMITER_THROTTLE = ".throttleMs";

   public static final String REQEUST_RATE_LIMITER_THROTTLED_REQUESTS = ".throttledRequests";

   /**
    * No trailing dot, so the ".count" suffix gives "http.request.rate.count". Method limit keys
    * use the dotted REQUEST_RATE_METHOD_LIMITS_PREFIFX and live in the same "http.request.rate."
    * namespace.
    */
   public static final String GLOBAL_REQUEST_RATE_LIMIT_PREFIX = "http.request.rate";

   public static final String ANONYMOUS_REQUEST_RATE_LIMITS_PREFIX = "http.anonymous.request.rate";

   public static final String AUTHORIZED_REQUEST_RATE_LIMITS_PREFIX = "http.authorized.request.rate";

   public static final String REQUEST_RATE_LIMITED_METHOD_NAMES =
         "http.request.rate.method.limits";

   public static final String REQUEST_RATE_METHOD_LIMITS_PREFIFX = "http.request.rate.";

   public static final int DEFAULT_GLOBAL_COUNT = 1500;

   public static final int DEFAULT_GLOBAL_INTERVAL = 1;

   /**
    * Per the constant names, DEFAULT_GLOBAL_DELAY_MS, DEFAULT_GLOBAL_MAX_WAIT_MS and
    * DEFAULT_GLOBAL_THROTTLE_MS are milliseconds; 10000 ms is ten seconds.
    */
   public static final int DEFAULT_GLOBAL_DELAY_MS = 100;

   public static final int DEFAULT_GLOBAL_MAX_WAIT_MS = 50;

   public static final int DEFAULT_GLOBAL_THROTTLE_MS = 10000;

   public static final int DEFAULT_GLOBAL_THROTTLED_REQUESTS = 5;

   public static final int DEFAULT_AUTHORIZED_REQUEST_RATE_COUNT = 0;

   public static final int DEFAULT_AUTHORIZED_REQUEST_RATE_INTERVAL = 60;

   public static final int DEFAULT_ANONYMOUS_REQUEST_RATE_COUNT = 3000;

   public static final int DEFAULT_ANONYMOUS_REQUEST_RATE_INTERVAL = 60;

   public static final String RESPONSE_MAX_SIZE = "http.response.maxSize";

   /** Default maximum allowed size of a response */
   public static final int DEFAULT_RESPONSE_MAX_SIZE = 7000000;

   // SSO and STS constants

   public static final String TOKEN_MINIMAL_LIFESPAN = "sso.token.minimal.lifespan";
   public static final int TOKEN_DEFAULT_MINIMAL_LIFESPAN = 6000;
   public static final String TOKEN_REQUESTED_LIFESPAN = "sso.token.requested.lifespan";
   public static final int TOKEN_DEFAULT_REQUESTED_LIFESPAN = 92400;

   // API connection constants

   public static final String API_CONNECTIONS = "api.connections";

   public static final String API_CONNECTION_PREFIX = "api.connection.";

   public static final String API_CONNECTION_PROTOCOL_SUFFIX = ".protocol";

   public static final String API_CONNECTION_ARGS_SUFFIX = ".args";

   public static final String API_METADATA_PREFIX = "api.metadata.";

   // Infrastructure service addresses constants

   public static final String LS_URI = "ls.uri";

   /**
    * The lookup service, STS and SSO admin defaults all use plain HTTP on localhost port 1080.
    */
   public static final String DEFAULT_LS_URI = "http://localhost:1080/lookupservice/sdk";

   public static final String SCA_URI = "sca.uri";

   public static final String STS_URI = "sts.uri";
   public static final String DEFAULT_STS_URI_VALUE = "http://localhost:1080/sts/system-STSService";

   public static final String SSO_ADMIN_URI = "sso.admin.uri";
   public static final String DEFAULT_SSO_ADMIN_URI_VALUE = "http://localhost:1080/sso-adminserver/system-sdk";

   public static final String AFD_LOCAL_ADDRESS = "localhost";

   public static final String ENDPOINT_INSTANCE_USER = "endpoint.instance.user";

   public static final String ENDPOINT_INSTANCE_KEYSTORE = "endpoint.instance.key.keystore";

   public static final String ENDPOINT_INSTANCE_KEY_PASS = "endpoint.instance.key.password";

   public static final String ENDPOINT_INSTANCE_KEY_ALIAS = "endpoint.instance.key.alias";

   public static final String ENDPOINT_INSTANCE_TRUST_STORE = "endpoint.instance.trustStore";

   public static final String ENDPOINT_INSTANCE_ID = "endpoint.instance.id";

   public static final String ENDPOINT_LDU_GUID = "endpoint.instance.ldu.guid";

   public static final String ENDPOINT_DOMAIN = "endpoint.instance.domain.id";

   /** If true, will skip cluster management health report for broken/invalid provider */
   public static final String SKIP_RED_HEALTH_INVALID_PROVIDER = "endpoint.healthReport.skipInvalidProvider";

   /**
    * Length of time that the local trusted chain validators will be used before refreshing.
    */
   public static final String TRUSTED_CERTIFICATES_REFRESH_TIMEOUT_MS = "endpoint.sts.trustchain.refresh.timeout";
   /**
    * Per the _MS in the key constant's name, this is 1000 ms, that is one second.
    */
   public static final int DEFAULT_TRUSTED_CERTIFICATES_REFRESH_TIMOUT = 1000;

   // **************************************************************************
   // General vAPI configuration
   // **************************************************************************

   /** vAPI protocol preference. The protocols are specified in comma separated list */
   public static final String VAPI_PROTOCOL_PREFERENCE = "vapi.protocols";

   /** Timeout for the HTTP connection (in ms) to Data Service */
   public static final String VAPI_HTTP_CONN_TIMEOUT = "vapi.http.timeout";

   /** Default SO Timeout value (120000ms) for HTTPNfc connection */
   public static final int DEFAULT_DS_VAPI_HTTP_SO_TIMEOUT_VALUE = 120000;

   /** HTTP SO Timeout configuration for HTTPNfc connection */
   public static final String DS_VAPI_HTTP_SO_TIMEOUT = "ds.vapi.http.soTimeout";

   // **************************************************************************
   // vSphere Web Client client and vAPI provider type constants
   // **************************************************************************

   /** VC_MOB URI key */
   public static final String VIM_SVC_URI = "vimService.uri";

   /** Maximum connections key */
   public static final String VIM_SVC_MAX_CONN = "vimService.maxConnections";

   /** Default maximum connections */
   public static final int DEFAULT_VIM_SVC_MAX_CONN = 5;

   /** Default VC_MOB URI */
   public static final String NO_VIM_SERVICE_URI = "http:///";

   // **************************************************************************
   // API Explorer configuration
   // **************************************************************************

   public static final String APIEXPLORER_ENABLEFILTERING = "apiexplorer.enableFiltering";
   public static final String APIEXPLORER_SCRIPT_LOCATION = "apiexplorer.scriptLocation";
   public static final String APIEXPLORER_SCRIPT_OUTPUTDIRECTORY = "apiexplorer.scriptOutputDirectory";

   // **************************************************************************
   // VMODL3 Provider version types
   // **************************************************************************

   /** The system property key for the VMODL version string */
   public static final String SUPPORTED_VC_VERSIONS = "endpoint.vc.versions";

   /** System default value for the VMODL version string */
   public static final String[] DEFAULT_SUPPORTED_VC_VERSIONS =
      {"6.5", "6.6", "6.7", "6.8", "6.9", "7.0"};

   // **************************************************************************
   // Telemetry configuration
   // **************************************************************************

   /** Telemetry configuration constants */
   public static final String TELEMETRY_COLLECTOR_ID = "telemetry.collectorId";
   public static final String DEFAULT_TELEMETRY_COLLECTOR_ID = "vSphere.vapi.6_7";
   public static final String TELEMETRY_SEND_INTERVAL = "telemetry.send.interval";
   public static final int DEFAULT_TELEMETRY_SEND_INTERVAL = 10;

   // **************************************************************************
   // Large request configuration
   // **************************************************************************

   /**
    * Configuration key for the minimum size of a large request (requests larger than
    * this value but no larger than LARGE_REQUEST_MAX_SIZE will be treated as "large requests")
    */
   public static final String LARGE_REQUEST_MIN_SIZE = "http.request.maxSize";

   /**
    * LARGE_REQUEST_MIN_SIZE uses the same key string as REQUEST_MAX_SIZE, so one setting
    * configures both. The default 204800 is 200 * 1024 bytes.
    */
   public static final int DEFAULT_LARGE_REQUEST_MIN_SIZE = 204800; // 200K

   /** Configuration key for the maximum size of a large request */
   public static final String LARGE_REQUEST_MAX_SIZE = "http.request.largeRequest.maxSize";

   /**
    * 0x500000 is 5 * 1048576 = 5242880 bytes. It must stay above DEFAULT_LARGE_REQUEST_MIN_SIZE,
    * or the large request range is empty.
    */
   public static final int DEFAULT_LARGE_REQUEST_MAX_SIZE = 0x500000; // 5MB

   /** Configuration key for the maximum number of allowed large requests */
   public static final String ALLOWED_LARGE_REQUESTS = "http.request.allowed.largerequests";

   /**
    * A count of requests, not a size. It is larger than DEFAULT_CONCURRENT_LARGE_REQUESTS, so 20
    * may be admitted while only 3 run at once.
    */
   public static final int DEFAULT_ALLOWED_LARGE_REQUESTS = 20;

   /** Configuration key for the maximum number of allowed concurrent large requests */
   public static final String CONCURRENT_LARGE_REQUESTS = "http.request.concurrent.largerequests";

   public static final int DEFAULT_CONCURRENT_LARGE_REQUESTS = 3;

   /**
    * Configuration key for the time a request will wait for the large request semaphore
    * before being rejected if there is no capacity for it (see ALLOWED_LARGE_REQUESTS)
    */
   public static final String ALLOWED_LARGE_REQUESTS_WAIT_TIME =
         "http.request.allowed.largerequests.waitTime";

   public static final int DEFAULT_ALLOWED_LARGE_REQUESTS_WAIT_TIME = 1000; // 1 s

   /** Maximum time a request will wait for the large request execution semaphore */
   public static final String CONCURRENT_LARGE_REQUESTS_WAIT_TIME =
         "http.request.concurrent.largerequests.waitTime";

   public static final int DEFAULT_CONCURRENT_LARGE_REQUESTS_WAIT_TIME = 60000; // 60 s
}
