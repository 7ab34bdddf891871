/* Stand-in for the maker's API runtime (JSON-RPC protocol): the one JSON-RPC over HTTP format
 * that the server servlet and the client connection both speak. */
package com.vmware.vapi.internal.protocol.common.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DataValueJson;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.SecretValue;

import com.vmware.vim.sso.client.SamlToken;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON-RPC 2.0 messages of an API call. A request is
 * {@code {"jsonrpc":"2.0","id":..,"method":"invoke","params":{"serviceId":..,"operationId":..,
 * "input":<value>,"ctx":{"appCtx":{..},"securityCtx":{..}}}}}, a response
 * {@code {"jsonrpc":"2.0","id":..,"result":{"output":<value>}}} or
 * {@code {"result":{"error":<error value>}}}; a message that cannot be processed is answered with
 * a JSON-RPC {@code "error"}. Values are in the data values' JSON form; secrets in the security
 * context travel as {@code {"secret":".."}}, a SAML token as its XML. Keys never travel: when the
 * security context holds a private key, the request is signed with it instead, the signature
 * ({@code "signature":{"alg":..,"value":..}} beside {@code "params"}) covering the request
 * without the signature. The processors' metadata is the server's own and does not travel.
 */
public final class JsonRpc {

   public static final String CONTENT_TYPE = "application/json";
   public static final int INVALID_REQUEST = -32600;
   public static final int METHOD_NOT_FOUND = -32601;
   public static final int INTERNAL_ERROR = -32603;

   private static final ObjectMapper MAPPER = new ObjectMapper();
   private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
   private static final String SECRET = "secret";
   private static final String SIGNATURE = "signature";
   private static final String SIGNATURE_ALG = "SHA256withRSA";
   private static final String PROCESSOR_METADATA = "security_processor_metadata";

   private JsonRpc() {
   }

   /**
    * A parsed request.
    */
   public static final class Request {
      public final JsonNode id;
      public final String serviceId;
      public final String operationId;
      public final DataValue input;
      public final Map<String, String> applicationData;
      public final Map<String, Object> securityContext;

      Request(JsonNode id, String serviceId, String operationId, DataValue input,
              Map<String, String> applicationData, Map<String, Object> securityContext) {
         this.id = id;
         this.serviceId = serviceId;
         this.operationId = operationId;
         this.input = input;
         this.applicationData = applicationData;
         this.securityContext = securityContext;
      }
   }

   /**
    * A message that is not a valid request; {@link #code} is its JSON-RPC error code.
    */
   public static final class ProtocolException extends RuntimeException {
      private static final long serialVersionUID = 1L;
      public final int code;

      public ProtocolException(int code, String message) {
         super(message);
         this.code = code;
      }
   }

   public static byte[] writeRequest(long id, String serviceId, String operationId,
                                     DataValue input, ExecutionContext ctx) {
      ObjectNode params = NODES.objectNode();
      params.put("serviceId", serviceId);
      params.put("operationId", operationId);
      params.set("input", DataValueJson.toTree(input));
      ObjectNode context = params.putObject("ctx");
      ObjectNode app = context.putObject("appCtx");
      if (ctx != null && ctx.retrieveApplicationData() != null) {
         for (Map.Entry<String, String> e : ctx.retrieveApplicationData().getAllProperties().entrySet()) {
            app.put(e.getKey(), e.getValue());
         }
      }
      PrivateKey signingKey = null;
      if (ctx != null && ctx.retrieveSecurityContext() != null) {
         ObjectNode security = context.putObject("securityCtx");
         for (Map.Entry<String, Object> e : ctx.retrieveSecurityContext().getAllProperties().entrySet()) {
            if (e.getValue() instanceof PrivateKey) {
               signingKey = (PrivateKey) e.getValue();
            } else if (!(e.getValue() instanceof Key) && !PROCESSOR_METADATA.equals(e.getKey())) {
               security.set(e.getKey(), toNode(e.getValue()));
            }
         }
      }
      ObjectNode request = NODES.objectNode();
      request.put("jsonrpc", "2.0");
      request.put("id", id);
      request.put("method", "invoke");
      request.set("params", params);
      if (signingKey != null) {
         ObjectNode signature = NODES.objectNode();
         signature.put("alg", SIGNATURE_ALG);
         signature.put("value", Base64.getEncoder().encodeToString(sign(bytes(request), signingKey)));
         request.set(SIGNATURE, signature);
      }
      return bytes(request);
   }

   /**
    * Whether the request carries a signature that the certificate's key made; false when it
    * carries none or the request is not JSON.
    */
   public static boolean verifySignature(byte[] request, X509Certificate certificate) {
      try {
         JsonNode root = MAPPER.readTree(request);
         if (root == null || !root.isObject() || !root.path(SIGNATURE).isObject()) {
            return false;
         }
         String value = root.path(SIGNATURE).path("value").asText();
         ((ObjectNode) root).remove(SIGNATURE);
         Signature verifier = Signature.getInstance(SIGNATURE_ALG);
         verifier.initVerify(certificate);
         verifier.update(bytes(root));
         return verifier.verify(Base64.getDecoder().decode(value));
      } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
         return false;
      }
   }

   private static byte[] sign(byte[] content, PrivateKey key) {
      try {
         Signature signer = Signature.getInstance(SIGNATURE_ALG);
         signer.initSign(key);
         signer.update(content);
         return signer.sign();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cannot sign the request", e);
      }
   }

   public static Request readRequest(InputStream in) throws IOException {
      JsonNode root;
      try {
         root = MAPPER.readTree(in);
      } catch (IOException e) {
         throw new ProtocolException(INVALID_REQUEST, "Request is not JSON: " + e.getMessage());
      }
      if (root == null || !root.isObject() || !"2.0".equals(root.path("jsonrpc").asText())) {
         throw new ProtocolException(INVALID_REQUEST, "Not a JSON-RPC 2.0 request");
      }
      if (!"invoke".equals(root.path("method").asText())) {
         throw new ProtocolException(METHOD_NOT_FOUND, "Unknown method " + root.path("method"));
      }
      JsonNode params = root.path("params");
      String serviceId = params.path("serviceId").asText(null);
      String operationId = params.path("operationId").asText(null);
      if (serviceId == null || operationId == null) {
         throw new ProtocolException(INVALID_REQUEST, "serviceId and operationId are required");
      }
      Map<String, String> app = new HashMap<>();
      for (Iterator<Map.Entry<String, JsonNode>> it = params.path("ctx").path("appCtx").fields(); it.hasNext();) {
         Map.Entry<String, JsonNode> e = it.next();
         app.put(e.getKey(), e.getValue().asText());
      }
      JsonNode security = params.path("ctx").path("securityCtx");
      Map<String, Object> securityContext = security.isObject() ? fromNode(security) : null;
      if (securityContext != null) {
         securityContext.remove(PROCESSOR_METADATA);
      }
      return new Request(root.get("id"), serviceId, operationId,
            DataValueJson.fromTree(params.get("input")), app, securityContext);
   }

   public static byte[] writeResult(JsonNode id, MethodResult result) {
      ObjectNode body = NODES.objectNode();
      if (result.getError() != null) {
         body.set("error", DataValueJson.toTree(result.getError()));
      } else {
         body.set("output", DataValueJson.toTree(result.getOutput()));
      }
      ObjectNode response = envelope(id);
      response.set("result", body);
      return bytes(response);
   }

   public static byte[] writeProtocolError(JsonNode id, int code, String message) {
      ObjectNode response = envelope(id);
      ObjectNode error = response.putObject("error");
      error.put("code", code);
      error.put("message", message);
      return bytes(response);
   }

   /**
    * The call's result; a JSON-RPC error becomes a {@link ProtocolException}.
    */
   public static MethodResult readResult(InputStream in) throws IOException {
      JsonNode root = MAPPER.readTree(in);
      if (root == null || !root.isObject()) {
         throw new ProtocolException(INTERNAL_ERROR, "Response is not a JSON-RPC object");
      }
      if (root.has("error")) {
         JsonNode error = root.get("error");
         throw new ProtocolException(error.path("code").asInt(INTERNAL_ERROR),
               error.path("message").asText());
      }
      JsonNode result = root.path("result");
      if (result.has("error")) {
         DataValue error = DataValueJson.fromTree(result.get("error"));
         if (!(error instanceof ErrorValue)) {
            throw new ProtocolException(INTERNAL_ERROR, "Result error is not an error value");
         }
         return MethodResult.newErrorResult((ErrorValue) error);
      }
      JsonNode output = result.get("output");
      // a provider may send a secret output (a session id) as {"secret":".."}, as in the context
      if (output != null && output.isObject() && output.size() == 1 && output.has(SECRET)) {
         return MethodResult.newResult(new SecretValue(output.get(SECRET).asText().toCharArray()));
      }
      return MethodResult.newResult(DataValueJson.fromTree(output));
   }

   private static ObjectNode envelope(JsonNode id) {
      ObjectNode response = NODES.objectNode();
      response.put("jsonrpc", "2.0");
      response.set("id", (id == null) ? NODES.nullNode() : id);
      return response;
   }

   private static JsonNode toNode(Object value) {
      if (value == null) {
         return NODES.nullNode();
      }
      if (value instanceof char[]) {
         return NODES.objectNode().put(SECRET, new String((char[]) value));
      }
      if (value instanceof Map) {
         ObjectNode object = NODES.objectNode();
         for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            object.set(String.valueOf(e.getKey()), toNode(e.getValue()));
         }
         return object;
      }
      if (value instanceof Boolean) {
         return NODES.booleanNode((Boolean) value);
      }
      if (value instanceof SamlToken) {
         return NODES.textNode(((SamlToken) value).toXml());
      }
      return NODES.textNode(value.toString());
   }

   private static Map<String, Object> fromNode(JsonNode object) {
      Map<String, Object> result = new HashMap<>();
      for (Iterator<Map.Entry<String, JsonNode>> it = object.fields(); it.hasNext();) {
         Map.Entry<String, JsonNode> e = it.next();
         JsonNode v = e.getValue();
         if (v.isObject() && v.size() == 1 && v.has(SECRET)) {
            result.put(e.getKey(), v.get(SECRET).asText().toCharArray());
         } else if (v.isObject()) {
            result.put(e.getKey(), fromNode(v));
         } else if (v.isBoolean()) {
            result.put(e.getKey(), v.booleanValue());
         } else if (!v.isNull()) {
            result.put(e.getKey(), v.asText());
         }
      }
      return result;
   }

   private static byte[] bytes(JsonNode node) {
      try {
         return MAPPER.writeValueAsBytes(node);
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
   }
}
