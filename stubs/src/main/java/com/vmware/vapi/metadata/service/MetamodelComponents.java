/* Stand-in for the maker's API runtime (metadata services): only what this project calls. */
package com.vmware.vapi.metadata.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.metadata.metamodel.ComponentData;
import com.vmware.vapi.metadata.metamodel.ComponentInfo;
import com.vmware.vapi.metadata.metamodel.ComponentProvider;
import com.vmware.vapi.metadata.metamodel.ElementMap;
import com.vmware.vapi.metadata.metamodel.ElementValue;
import com.vmware.vapi.metadata.metamodel.FieldInfo;
import com.vmware.vapi.metadata.metamodel.GenericInstantiation;
import com.vmware.vapi.metadata.metamodel.OperationInfo;
import com.vmware.vapi.metadata.metamodel.OperationResultInfo;
import com.vmware.vapi.metadata.metamodel.PackageInfo;
import com.vmware.vapi.metadata.metamodel.ServiceInfo;
import com.vmware.vapi.metadata.metamodel.Type;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The metamodel component service ({@code com.vmware.vapi.metadata.metamodel.component}): the
 * components of the metamodel documents, their services, operations, parameters and results.
 * A parameter is {@code {"name", "type"}}, with {@code "resource": <resource type>} for an
 * identifier (an ID typed field with a {@code Resource} annotation); an operation's
 * {@code "output"} is {@code {"type"}} and may name a resource the same way. A type is
 * {@code String}, {@code long}, {@code boolean}, {@code List<T>}, {@code Optional<T>} or
 * {@code Map<K, V>} (whose key is the identifier); any other name is a structure of the API.
 */
final class MetamodelComponents implements ComponentProvider {

   private final Supplier<List<JsonNode>> documents;

   MetamodelComponents(Supplier<List<JsonNode>> documents) {
      this.documents = documents;
   }

   @Override
   public void list(AsyncContext<List<String>> asyncContext) {
      LinkedHashSet<String> names = new LinkedHashSet<>();
      for (JsonNode document : documents.get()) {
         names.add(document.path("component").asText());
      }
      asyncContext.setResult(new ArrayList<>(names));
   }

   @Override
   public void get(String componentId, AsyncContext<ComponentData> asyncContext) {
      Map<String, PackageInfo> packages = new LinkedHashMap<>();
      boolean found = false;
      for (JsonNode document : documents.get()) {
         if (!document.path("component").asText().equals(componentId)) {
            continue;
         }
         found = true;
         for (JsonNode service : document.path("services")) {
            String serviceId = service.path("id").asText();
            String packageName = serviceId.substring(0, Math.max(0, serviceId.lastIndexOf('.')));
            PackageInfo pkg = packages.computeIfAbsent(packageName, name -> newPackage(name));
            ServiceInfo info = pkg.getServices().computeIfAbsent(serviceId, id -> newService(id));
            for (JsonNode operation : service.path("operations")) {
               if (operation.has("params") || operation.has("output")) {
                  info.getOperations().put(operation.path("id").asText(), operation(operation));
               }
            }
         }
      }
      if (!found) {
         LocalizableMessage message = new LocalizableMessage();
         message.setId("metadata.component.not.found");
         message.setDefaultMessage("No component " + componentId);
         message.setArgs(Collections.singletonList(componentId));
         asyncContext.setError(new NotFound(Collections.singletonList(message), null));
         return;
      }
      ComponentInfo info = new ComponentInfo();
      info.setName(componentId);
      info.setPackages(packages);
      // The component data gets only its info here, with no fingerprint; the metamodel service
      // also returns a fingerprint for each component.
      ComponentData data = new ComponentData();
      data.setInfo(info);
      asyncContext.setResult(data);
   }

   private static PackageInfo newPackage(String name) {
      PackageInfo pkg = new PackageInfo();
      pkg.setName(name);
      pkg.setServices(new LinkedHashMap<>());
      // Packages and services here always have empty structure maps, so no structure definitions
      // are served; the metamodel service lists the structures that a package or service defines.
      pkg.setStructures(new LinkedHashMap<>());
      return pkg;
   }

   private static ServiceInfo newService(String id) {
      ServiceInfo service = new ServiceInfo();
      service.setName(id);
      service.setOperations(new LinkedHashMap<>());
      service.setStructures(new LinkedHashMap<>());
      return service;
   }

   private static OperationInfo operation(JsonNode operation) {
      OperationInfo info = new OperationInfo();
      info.setName(operation.path("id").asText());
      List<FieldInfo> params = new ArrayList<>();
      for (JsonNode param : operation.path("params")) {
         FieldInfo field = new FieldInfo();
         field.setName(param.path("name").asText());
         field.setType(type(param.path("type").asText(), param.has("resource")));
         field.setMetadata(resource(param));
         params.add(field);
      }
      info.setParams(params);
      JsonNode output = operation.path("output");
      OperationResultInfo result = new OperationResultInfo();
      result.setType(output.isMissingNode() ? builtin(Type.BuiltinType.VOID)
            : type(output.path("type").asText(), output.has("resource")));
      result.setMetadata(resource(output));
      info.setOutput(result);
      return info;
   }

   /** The Resource annotation of a field that names a resource type. */
   private static Map<String, ElementMap> resource(JsonNode field) {
      Map<String, ElementMap> metadata = new LinkedHashMap<>();
      if (field.has("resource")) {
         ElementValue value = new ElementValue();
         value.setStringValue(field.get("resource").asText());
         ElementMap annotation = new ElementMap();
         annotation.setElements(Collections.singletonMap("value", value));
         metadata.put("Resource", annotation);
      }
      return metadata;
   }

   private static Type type(String name, boolean identifier) {
      for (GenericInstantiation.GenericType generic : new GenericInstantiation.GenericType[] {
            GenericInstantiation.GenericType.LIST, GenericInstantiation.GenericType.OPTIONAL }) {
         String prefix = generic == GenericInstantiation.GenericType.LIST ? "List<" : "Optional<";
         if (name.startsWith(prefix) && name.endsWith(">")) {
            GenericInstantiation instantiation = new GenericInstantiation();
            instantiation.setGenericType(generic);
            instantiation.setElementType(type(name.substring(prefix.length(), name.length() - 1), identifier));
            Type type = new Type();
            type.setCategory(Type.Category.GENERIC);
            type.setGenericInstantiation(instantiation);
            return type;
         }
      }
      if (name.startsWith("Map<") && name.endsWith(">") && name.contains(",")) {
         // the identifier is the key
         String inner = name.substring("Map<".length(), name.length() - 1);
         GenericInstantiation instantiation = new GenericInstantiation();
         instantiation.setGenericType(GenericInstantiation.GenericType.MAP);
         instantiation.setMapKeyType(type(inner.substring(0, inner.indexOf(',')).trim(), identifier));
         instantiation.setMapValueType(type(inner.substring(inner.indexOf(',') + 1).trim(), false));
         Type type = new Type();
         type.setCategory(Type.Category.GENERIC);
         type.setGenericInstantiation(instantiation);
         return type;
      }
      if (identifier) {
         return builtin(Type.BuiltinType.ID);
      }
      switch (name) {
      case "String":
         return builtin(Type.BuiltinType.STRING);
      case "long":
         return builtin(Type.BuiltinType.LONG);
      case "boolean":
         return builtin(Type.BuiltinType.BOOLEAN);
      default:
         // Every structure type gets only its category here, with no user-defined type naming the
         // structure; the metamodel service's user-defined types also carry the structure's
         // resource type and id.
         Type type = new Type();
         type.setCategory(Type.Category.USER_DEFINED);
         return type;
      }
   }

   private static Type builtin(Type.BuiltinType builtinType) {
      Type type = new Type();
      type.setCategory(Type.Category.BUILTIN);
      type.setBuiltinType(builtinType);
      return type;
   }
}
