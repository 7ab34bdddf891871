/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.dispatch.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DataValueJson;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.metadata.ComponentInfoResult;
import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.metadata.PackageInfo;
import com.vmware.vapi.metadata.ServiceInfo;
import com.vmware.vapi.rest.ApiErrorRequestDispatcher;
import com.vmware.vapi.rest.RequestDispatcher;
import com.vmware.vapi.rest.RestAsyncHandleFactory;
import com.vmware.vapi.rest.convert.AuxiliaryDataParser;
import com.vmware.vapi.rest.dispatch.MappingRule;
import com.vmware.vapi.rest.metadata.RestMethodMetadata;
import com.vmware.vapi.rest.security.SecurityContextParser;
import com.vmware.vapi.rest.security.SecurityContextParsersFactory;
import com.vmware.vapi.rest.servlet.RestServletEventListener;
import com.vmware.vapi.rest.marshalling.ErrorConverterUtil;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unsupported;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Serves REST calls from the routes of the API's operations, for both REST servlets: each
 * operation of the products map gets the routes of the first mapping rule that matches it. A
 * request is matched by its HTTP method and path (the path info below the servlet); the path
 * variables, the query string ({@code filter.names=a}) and the JSON body give the operation's
 * parameters: a body object of parameter names holds them, any other body is the value of the
 * one parameter no path variable carries (an empty object, of a parameter that is no spec, is no
 * parameter). The caller is whoever the security context parsers of
 * the operation find, else the session id of the {@code vmware-api-session-id} header or cookie,
 * else nobody. A request no route serves fails with an API error: not found for an unknown path,
 * unsupported for a method its path does not take.
 */
public class RequestDispatcherImpl implements RequestDispatcher, ApiErrorRequestDispatcher {

   static final String SESSION_ID = "vmware-api-session-id";
   private static final ObjectMapper MAPPER = new ObjectMapper();

   private final ApiProvider provider;
   private final List<Route> routes = new ArrayList<>();
   private final SecurityContextParsersFactory parsersFactory;
   private final RestAsyncHandleFactory handleFactory;
   private final VApiRequestHandler handler;
   private final RestServletEventListener listener;
   private final AuxiliaryDataParser auxiliaryDataParser;

   public RequestDispatcherImpl(ApiProvider provider, Map<String, ComponentInfoResult> products,
                                List<MappingRule> rules, SecurityContextParsersFactory parsersFactory,
                                RestAsyncHandleFactory handleFactory, VApiRequestHandler handler,
                                RestServletEventListener listener,
                                AuxiliaryDataParser auxiliaryDataParser) {
      this.provider = provider;
      this.parsersFactory = parsersFactory;
      this.handleFactory = handleFactory;
      this.handler = handler;
      this.listener = listener;
      this.auxiliaryDataParser = auxiliaryDataParser;
      for (ComponentInfoResult product : products.values()) {
         for (PackageInfo pkg : product.getComponentInfo().getPackages()) {
            for (ServiceInfo service : pkg.getServices()) {
               for (OperationInfo operation : service.getOperations()) {
                  addRoutes(operation, rules);
               }
            }
         }
      }
   }

   private void addRoutes(OperationInfo operation, List<MappingRule> rules) {
      for (MappingRule rule : rules) {
         if (rule.match(operation)) {
            for (RestMethodMetadata metadata : rule.buildRestMethodMetadata(operation)) {
               routes.add(new Route(metadata));
            }
            return;
         }
      }
   }

   @Override
   public Servlet dispatch(HttpServletRequest request) {
      String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
      String[] segments = segments(path);
      boolean pathKnown = false;
      Route best = null;
      Map<String, String> bestVariables = null;
      for (Route route : routes) {
         Map<String, String> variables = route.match(segments);
         if (variables == null) {
            continue;
         }
         pathKnown = true;
         if (route.httpMethod.equalsIgnoreCase(request.getMethod())
               && (best == null || variables.size() < bestVariables.size())) {
            best = route;
            bestVariables = variables;
         }
      }
      if (best == null) {
         if (pathKnown) {
            throw new Unsupported.Builder(ErrorConverterUtil.fetchLocalizableMessages(
                  "com.vmware.vapi.rest.methodNotAllowed")).build();
         }
         throw new NotFound.Builder(ErrorConverterUtil.fetchLocalizableMessages(
               "com.vmware.vapi.rest.unknownRoute")).build();
      }
      return new OperationServlet(best, bestVariables);
   }

   private static String[] segments(String path) {
      String trimmed = path.replaceAll("^/+|/+$", "");
      return trimmed.isEmpty() ? new String[0] : trimmed.split("/");
   }

   /**
    * A route: the HTTP method and the segments of the URI template of an operation.
    */
   private static final class Route {
      private final String httpMethod;
      private final String[] template;
      private final RestMethodMetadata metadata;

      Route(RestMethodMetadata metadata) {
         this.metadata = metadata;
         this.httpMethod = metadata.getRestRequestTemplate().getHttpMethod();
         this.template = segments(metadata.getRestRequestTemplate().getUriTemplate());
      }

      /** The values of the template variables, or null when the path does not match. */
      Map<String, String> match(String[] path) {
         if (path.length != template.length) {
            return null;
         }
         Map<String, String> variables = new LinkedHashMap<>();
         for (int i = 0; i < path.length; i++) {
            String part = template[i];
            if (part.startsWith("{") && part.endsWith("}")) {
               variables.put(part.substring(1, part.length() - 1), path[i]);
            } else if (!part.equals(path[i])) {
               return null;
            }
         }
         return variables;
      }
   }

   /**
    * Calls the operation of one route; answers asynchronously when the operation completes.
    */
   private final class OperationServlet extends HttpServlet {

      private static final long serialVersionUID = 1L;

      private final transient Route route;
      private final transient Map<String, String> variables;

      OperationServlet(Route route, Map<String, String> variables) {
         this.route = route;
         this.variables = variables;
      }

      @Override
      protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
         OperationInfo operation = route.metadata.getMethodInfo();
         MethodIdentifier methodId = new MethodIdentifier(operation.getServiceIdentifier(),
               operation.getIdentifier());
         listener.onRequestCame(methodId, req.getContentLength());
         long start = System.currentTimeMillis();
         StructValue input;
         try {
            input = input(req);
         } catch (IllegalArgumentException | JsonProcessingException e) {
            InvalidArgument error = new InvalidArgument.Builder(ErrorConverterUtil.fetchLocalizableMessages(
                        "com.vmware.vapi.rest.invalidRequestBody")).build();
            handler.writeResponse(req, resp, new MethodResult(null, error._getDataValue()),
                  operation);
            return;
         }
         listener.onDeserializationEnded(methodId, System.currentTimeMillis() - start);
         ExecutionContext ctx = new ExecutionContext(
               new ExecutionContext.ApplicationData(auxiliaryDataParser.read(req)),
               securityContext(req, methodId));
         req.startAsync().setTimeout(0);
         provider.invoke(operation.getServiceIdentifier(), operation.getIdentifier(), input, ctx,
               timed(methodId, handleFactory.create(operation.getIdentifier(), req, resp,
                     methodId)));
      }

      private StructValue input(HttpServletRequest req) throws IOException {
         StructValue input = new StructValue("operation-input");
         for (Map.Entry<String, List<String>> parameter : queryParameters(req.getQueryString()).entrySet()) {
            setPath(input, parameter.getKey().split("\\."), parameter.getValue());
         }
         byte[] body;
         try (InputStream in = req.getInputStream()) {
            body = IOUtils.toByteArray(in);
         }
         if (body.length > 0) {
            JsonNode tree = MAPPER.readTree(body);
            if (holdsParameters(tree)) {
               for (Iterator<Map.Entry<String, JsonNode>> it = tree.fields(); it.hasNext();) {
                  Map.Entry<String, JsonNode> field = it.next();
                  input.setField(field.getKey(), DataValueJson.fromTree(field.getValue()));
               }
            } else if (!tree.isObject() || tree.size() > 0 || takesSpec()) {
               String parameter = bodyParameter();
               if (parameter == null) {
                  throw new IllegalArgumentException("The body is no value of a parameter");
               }
               input.setField(parameter, DataValueJson.fromTree(tree));
            }
         }
         for (Map.Entry<String, String> identifier : route.metadata.getIdentifiers().entrySet()) {
            input.setField(identifier.getValue(), new StringValue(variables.get(identifier.getKey())));
         }
         return input;
      }

      /** Whether the body is an object whose fields are all parameters of the operation. */
      private boolean holdsParameters(JsonNode tree) {
         if (!tree.isObject() || tree.size() == 0) {
            return false;
         }
         for (Iterator<String> it = tree.fieldNames(); it.hasNext();) {
            String name = it.next();
            boolean known = false;
            for (com.vmware.vapi.metadata.FieldInfo parameter : route.metadata.getMethodInfo().getParameters()) {
               known |= parameter.getFieldName().equals(name);
            }
            if (!known) {
               return false;
            }
         }
         return true;
      }

      /**
       * Whether the one parameter no path variable carries is a structure (the structures the
       * operations take are all specs), so that an empty object body is its value; otherwise an
       * empty object body means no parameters.
       */
      private boolean takesSpec() {
         String name = bodyParameter();
         for (com.vmware.vapi.metadata.FieldInfo parameter : route.metadata.getMethodInfo().getParameters()) {
            if (parameter.getFieldName().equals(name)) {
               return parameter.getType().getName().endsWith("Spec");
            }
         }
         return false;
      }

      /** The one parameter that no path variable carries, or null. */
      private String bodyParameter() {
         List<String> left = new ArrayList<>();
         for (com.vmware.vapi.metadata.FieldInfo parameter : route.metadata.getMethodInfo().getParameters()) {
            if (!route.metadata.getIdentifiers().containsValue(parameter.getFieldName())) {
               left.add(parameter.getFieldName());
            }
         }
         return left.size() == 1 ? left.get(0) : null;
      }
   }

   /**
    * The parameters of the query string by name, in order (read from the query string alone, so
    * a form body is never taken for parameters).
    */
   private static Map<String, List<String>> queryParameters(String query) {
      Map<String, List<String>> parameters = new LinkedHashMap<>();
      if (query == null) {
         return parameters;
      }
      for (String pair : query.split("&")) {
         if (pair.isEmpty()) {
            continue;
         }
         int equals = pair.indexOf('=');
         String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
         String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
         parameters.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
      }
      return parameters;
   }

   /**
    * Sets a query parameter ({@code filter.names=a&filter.names=b}) into the input: the dotted
    * name is the path of structure fields, several values make a list.
    */
   private static void setPath(StructValue input, String[] names, List<String> values) {
      StructValue struct = input;
      for (int i = 0; i < names.length - 1; i++) {
         if (!struct.hasField(names[i]) || !(struct.getField(names[i]) instanceof StructValue)) {
            struct.setField(names[i], new StructValue(""));
         }
         struct = (StructValue) struct.getField(names[i]);
      }
      DataValue value;
      if (values.size() == 1) {
         value = new StringValue(values.get(0));
      } else {
         ListValue list = new ListValue();
         for (String element : values) {
            list.add(new StringValue(element));
         }
         value = list;
      }
      struct.setField(names[names.length - 1], value);
   }

   /**
    * The caller: the context of the first parser of the operation that can read the request (no
    * one when its credentials are not valid), else the session id of the header or cookie.
    */
   private ExecutionContext.SecurityContext securityContext(HttpServletRequest req,
                                                            MethodIdentifier methodId) {
      for (SecurityContextParser parser : parsersFactory.create(methodId)) {
         if (parser.canHandle(req)) {
            return parser.buildSecurityContext(req);
         }
      }
      String sessionId = req.getHeader(SESSION_ID);
      if (sessionId == null && req.getCookies() != null) {
         for (Cookie cookie : req.getCookies()) {
            if (SESSION_ID.equals(cookie.getName())) {
               sessionId = cookie.getValue();
            }
         }
      }
      return sessionId == null ? null
            : SecurityContextFactory.createSessionSecurityContext(sessionId.toCharArray());
   }

   private AsyncHandle<MethodResult> timed(final MethodIdentifier methodId,
                                           final AsyncHandle<MethodResult> handle) {
      return new AsyncHandle<MethodResult>() {
         @Override
         public void updateProgress(DataValue progress) {
            handle.updateProgress(progress);
         }

         @Override
         public void setResult(MethodResult result) {
            long start = System.currentTimeMillis();
            handle.setResult(result);
            listener.onSerializationEnded(methodId, System.currentTimeMillis() - start);
         }

         @Override
         public void setError(RuntimeException error) {
            handle.setError(error);
         }
      };
   }
}
