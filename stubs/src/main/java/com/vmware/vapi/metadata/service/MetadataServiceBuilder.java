/* Stand-in for the maker's API runtime (metadata services): only what this project calls. */
package com.vmware.vapi.metadata.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vapi.MessageFactory;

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
         try (Reader reader = filenameResolver.getReader(path)) {
            loaded.put(path, MAPPER.readTree(reader));
         } catch (IOException e) {
            throw new UncheckedIOException("Cannot read metadata source " + path, e);
         }
      }
   }
}
