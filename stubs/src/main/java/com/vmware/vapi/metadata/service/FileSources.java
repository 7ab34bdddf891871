/* Stand-in for the maker's API runtime (metadata services): only what this project calls. */
package com.vmware.vapi.metadata.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.metadata.SourceType;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unsupported;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The metadata files registered with one kind of metadata service (metamodel, cli,
 * authentication, privilege or routing) by source id, read when created or reloaded. Only file
 * sources are served; a remote source is unsupported.
 */
final class FileSources {

   private final Function<String, JsonNode> reader;
   private final Map<String, String> paths = new ConcurrentHashMap<>();
   private final Map<String, JsonNode> documents = new ConcurrentHashMap<>();

   /** @param reader reads a file path into its JSON document */
   FileSources(Function<String, JsonNode> reader) {
      this.reader = reader;
   }

   void create(String sourceId, SourceType type, String filepath, AsyncContext<Void> context) {
      if (paths.containsKey(sourceId)) {
         context.setError(new AlreadyExists());
      } else if (type != null && type != SourceType.FILE) {
         context.setError(new Unsupported());
      } else {
         read(sourceId, filepath, context);
      }
   }

   void delete(String sourceId, AsyncContext<Void> context) {
      if (paths.remove(sourceId) == null) {
         context.setError(new NotFound());
         return;
      }
      documents.remove(sourceId);
      context.setResult(null);
   }

   void reload(String sourceId, AsyncContext<Void> context) {
      String filepath = paths.get(sourceId);
      if (filepath == null) {
         context.setError(new NotFound());
         return;
      }
      read(sourceId, filepath, context);
   }

   void list(AsyncContext<List<String>> context) {
      context.setResult(new ArrayList<>(paths.keySet()));
   }

   Collection<JsonNode> documents() {
      return documents.values();
   }

   private void read(String sourceId, String filepath, AsyncContext<Void> context) {
      JsonNode document;
      try {
         document = reader.apply(filepath);
      } catch (RuntimeException e) {
         context.setError(new NotFound());
         return;
      }
      documents.put(sourceId, document);
      paths.put(sourceId, filepath);
      context.setResult(null);
   }
}
