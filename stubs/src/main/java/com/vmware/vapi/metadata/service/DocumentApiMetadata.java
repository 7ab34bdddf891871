/* Stand-in for the maker's API runtime (metadata services): only what this project calls. */
package com.vmware.vapi.metadata.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vapi.metadata.ApiMetadata;
import com.vmware.vapi.metadata.AuthenticationScheme;
import com.vmware.vapi.metadata.ComponentInfo;
import com.vmware.vapi.metadata.ComponentInfoResult;
import com.vmware.vapi.metadata.FieldInfo;
import com.vmware.vapi.metadata.FingerprintResult;
import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.metadata.PackageInfo;
import com.vmware.vapi.metadata.ServiceInfo;
import com.vmware.vapi.metadata.SessionType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The API metadata of the loaded metadata documents (the README's metadata file format): the
 * documents of a component are merged by service and operation, so an operation has the
 * parameters of its metamodel file, the schemes of its authentication file (or of its service)
 * and, as the annotation {@code RequestMapping} ({@code method}, {@code value}), the route of
 * its routing file. A service is in the package its id names without its last part; a
 * component's fingerprint is a digest of its merged documents.
 */
final class DocumentApiMetadata implements ApiMetadata {

   private static final ObjectMapper MAPPER = new ObjectMapper();

   private final Supplier<Collection<JsonNode>> documents;

   DocumentApiMetadata(Supplier<Collection<JsonNode>> documents) {
      this.documents = documents;
   }

   @Override
   public Map<String, ComponentInfoResult> getComponentInfo(Set<String> components) {
      Map<String, ComponentInfoResult> result = new LinkedHashMap<>();
      for (Map.Entry<String, Map<String, Map<String, ObjectNode>>> component : merged().entrySet()) {
         if (components == null || components.contains(component.getKey())) {
            result.put(component.getKey(), new ComponentInfoResult(
                  componentInfo(component.getKey(), component.getValue()),
                  Collections.<Exception>emptyList()));
         }
      }
      return result;
   }

   @Override
   public Map<String, FingerprintResult> getFingerprint(Set<String> components) {
      Map<String, FingerprintResult> result = new LinkedHashMap<>();
      for (Map.Entry<String, Map<String, Map<String, ObjectNode>>> component : merged().entrySet()) {
         if (components == null || components.contains(component.getKey())) {
            result.put(component.getKey(), new FingerprintResult(fingerprint(component.getValue())));
         }
      }
      return result;
   }

   /** Component id to service id to operation id to the merged operation. */
   private Map<String, Map<String, Map<String, ObjectNode>>> merged() {
      Map<String, Map<String, Map<String, ObjectNode>>> components = new LinkedHashMap<>();
      for (JsonNode document : documents.get()) {
         Map<String, Map<String, ObjectNode>> services = components.computeIfAbsent(
               document.path("component").asText(), c -> new LinkedHashMap<>());
         for (JsonNode service : document.path("services")) {
            Map<String, ObjectNode> operations = services.computeIfAbsent(service.path("id").asText(),
                  s -> new LinkedHashMap<>());
            for (JsonNode operation : service.path("operations")) {
               ObjectNode merged = operations.computeIfAbsent(operation.path("id").asText(),
                     o -> MAPPER.createObjectNode());
               if (service.has("authentication") && !merged.has("authentication")) {
                  merged.set("authentication", service.get("authentication"));
               }
               merged.setAll((ObjectNode) operation);
            }
         }
      }
      return components;
   }

   private static ComponentInfo componentInfo(String id, Map<String, Map<String, ObjectNode>> services) {
      Map<String, Set<ServiceInfo>> packages = new LinkedHashMap<>();
      for (Map.Entry<String, Map<String, ObjectNode>> service : services.entrySet()) {
         Set<OperationInfo> operations = new LinkedHashSet<>();
         for (Map.Entry<String, ObjectNode> operation : service.getValue().entrySet()) {
            operations.add(operationInfo(service.getKey(), operation.getKey(), operation.getValue()));
         }
         String serviceId = service.getKey();
         packages.computeIfAbsent(serviceId.substring(0, Math.max(serviceId.lastIndexOf('.'), 0)),
               p -> new LinkedHashSet<>()).add(new ServiceInfo(serviceId, operations));
      }
      Set<PackageInfo> packageInfos = new LinkedHashSet<>();
      for (Map.Entry<String, Set<ServiceInfo>> pkg : packages.entrySet()) {
         packageInfos.add(new PackageInfo(pkg.getKey(), pkg.getValue()));
      }
      return new ComponentInfo(id, fingerprint(services), packageInfos);
   }

   private static OperationInfo operationInfo(String service, String id, JsonNode operation) {
      List<FieldInfo> parameters = new ArrayList<>();
      for (JsonNode parameter : operation.path("params")) {
         parameters.add(new FieldInfo(parameter.path("name").asText(),
               new FieldInfo.TypeInfo(parameter.path("type").asText())));
      }
      List<AuthenticationScheme> schemes = new ArrayList<>();
      for (JsonNode scheme : operation.path("authentication")) {
         String manager = scheme.path("session_manager").asText(null);
         schemes.add(new AuthenticationScheme(scheme.path("scheme").asText(),
               manager == null ? SessionType.SESSION_LESS : SessionType.SESSION_AWARE, manager));
      }
      Map<String, Map<String, String>> annotations = new LinkedHashMap<>();
      if (operation.has("route")) {
         Map<String, String> mapping = new LinkedHashMap<>();
         mapping.put("method", operation.at("/route/method").asText());
         mapping.put("value", operation.at("/route/path").asText());
         annotations.put("RequestMapping", mapping);
      }
      return new OperationInfo(service, id, parameters, schemes, annotations);
   }

   private static String fingerprint(Map<String, Map<String, ObjectNode>> services) {
      try {
         byte[] digest = MessageDigest.getInstance("SHA-256").digest(
               MAPPER.writeValueAsString(services).getBytes(StandardCharsets.UTF_8));
         StringBuilder hex = new StringBuilder();
         for (byte b : digest) {
            hex.append(String.format("%02x", b));
         }
         return hex.toString();
      } catch (NoSuchAlgorithmException | com.fasterxml.jackson.core.JsonProcessingException e) {
         throw new IllegalStateException(e);
      }
   }
}
