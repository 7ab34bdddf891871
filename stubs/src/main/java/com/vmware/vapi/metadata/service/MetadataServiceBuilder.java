/* Stand-in for the maker's API runtime (metadata services): only what this project calls. */
package com.vmware.vapi.metadata.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.metadata.ApiMetadata;
import com.vmware.vapi.provider.local.LocalProvider;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the metadata services from metadata files: each source file is read through the
 * filename resolver when {@link #build()} runs.
 */
public class MetadataServiceBuilder {

   /**
    * A metadata file to load.
    */
   public static class MetadataSource {
      private final DataSourceManager.DataSourceSpec spec;

      public MetadataSource(DataSourceManager.DataSourceSpec spec) {
         this.spec = spec;
      }

      public DataSourceManager.DataSourceSpec getSpec() {
         return spec;
      }
   }

   private static final ObjectMapper MAPPER = new ObjectMapper();

   private final MessageFactory messageFactory;
   private final ProtocolConnectionProvider connectionProvider;
   private final List<MetadataSource> sources = new ArrayList<>();
   private final Map<String, JsonNode> loaded = new LinkedHashMap<>();
   private DataSourceManager.FilenameResolver filenameResolver;
   private List<String> internalServices = Collections.emptyList();
   private final FileSources metamodel = new FileSources(this::read);
   private final FileSources cli = new FileSources(this::read);
   private final FileSources authentication = new FileSources(this::read);
   private final FileSources privilege = new FileSources(this::read);
   private final FileSources routing = new FileSources(this::read);

   private MetadataServiceBuilder(MessageFactory messageFactory,
                                  ProtocolConnectionProvider connectionProvider) {
      this.messageFactory = messageFactory;
      this.connectionProvider = connectionProvider;
   }

   public static MetadataServiceBuilder getInstance(MessageFactory messageFactory,
                                                    ProtocolConnectionProvider connectionProvider) {
      return new MetadataServiceBuilder(messageFactory, connectionProvider);
   }

   public void setFilenameResolver(DataSourceManager.FilenameResolver filenameResolver) {
      this.filenameResolver = filenameResolver;
   }

   /**
    * Services that are kept out of the published metadata.
    */
   public void setInternalServices(List<String> internalServices) {
      this.internalServices = internalServices;
   }

   public void addSources(List<MetadataSource> newSources) {
      sources.addAll(newSources);
   }

   /**
    * Reads every source file; a file that cannot be read or parsed fails the build.
    */
   public void build() {
      for (MetadataSource source : sources) {
         String path = source.getSpec().getFilepath();
         loaded.put(path, read(path));
      }
   }

   private JsonNode read(String path) {
      try (Reader reader = filenameResolver.getReader(path)) {
         return MAPPER.readTree(reader);
      } catch (IOException e) {
         throw new UncheckedIOException("Cannot read metadata source " + path, e);
      }
   }

   /**
    * The metadata services (the sources services of the metamodel, cli, authentication, privilege
    * and routing metadata) as a local provider.
    */
   public LocalProvider getLocalProvider() {
      List<Object> providers = new ArrayList<>(SourceServices.providers(metamodel, cli, authentication,
            privilege, routing));
      providers.add(new MetamodelComponents(() -> {
         List<JsonNode> documents = new ArrayList<>(loaded.values());
         documents.addAll(metamodel.documents());
         return documents;
      }));
      return new LocalProvider(providers);
   }

   /**
    * The API metadata of the built sources and of the files registered with the metamodel,
    * authentication and routing services.
    */
   public ApiMetadata getApiMetadata() {
      return new DocumentApiMetadata(() -> {
         List<JsonNode> documents = new ArrayList<>(loaded.values());
         documents.addAll(metamodel.documents());
         documents.addAll(authentication.documents());
         documents.addAll(routing.documents());
         return documents;
      });
   }
}
