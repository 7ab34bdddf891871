/* Stand-in for the maker's API runtime (metadata services): only what this project calls. */
package com.vmware.vapi.metadata.service;

import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.Arrays;
import java.util.List;

/**
 * The sources services of the five kinds of metadata, each over its own {@link FileSources}.
 */
final class SourceServices {

   private SourceServices() {
   }

   /** The providers, in the order metamodel, cli, authentication, privilege, routing. */
   static List<Object> providers(FileSources metamodel, FileSources cli, FileSources authentication,
                                 FileSources privilege, FileSources routing) {
      return Arrays.<Object>asList(new Metamodel(metamodel), new Cli(cli),
            new Authentication(authentication), new Privilege(privilege), new Routing(routing));
   }

   private static final class Metamodel implements com.vmware.vapi.metadata.metamodel.SourceProvider {
      private final FileSources sources;

      Metamodel(FileSources sources) {
         this.sources = sources;
      }

      @Override
      public void create(String sourceId, com.vmware.vapi.metadata.metamodel.SourceTypes.CreateSpec spec,
                         AsyncContext<Void> asyncContext) {
         sources.create(sourceId, spec.getType(), spec.getFilepath(), asyncContext);
      }

      @Override
      public void delete(String sourceId, AsyncContext<Void> asyncContext) {
         sources.delete(sourceId, asyncContext);
      }

      @Override
      public void reload(String sourceId, AsyncContext<Void> asyncContext) {
         sources.reload(sourceId, asyncContext);
      }

      @Override
      public void list(AsyncContext<List<String>> asyncContext) {
         sources.list(asyncContext);
      }
   }

   private static final class Cli implements com.vmware.vapi.metadata.cli.SourceProvider {
      private final FileSources sources;

      Cli(FileSources sources) {
         this.sources = sources;
      }

      @Override
      public void create(String sourceId, com.vmware.vapi.metadata.cli.SourceTypes.CreateSpec spec,
                         AsyncContext<Void> asyncContext) {
         sources.create(sourceId, spec.getType(), spec.getFilepath(), asyncContext);
      }

      @Override
      public void delete(String sourceId, AsyncContext<Void> asyncContext) {
         sources.delete(sourceId, asyncContext);
      }

      @Override
      public void reload(String sourceId, AsyncContext<Void> asyncContext) {
         sources.reload(sourceId, asyncContext);
      }

      @Override
      public void list(AsyncContext<List<String>> asyncContext) {
         sources.list(asyncContext);
      }
   }

   private static final class Authentication implements com.vmware.vapi.metadata.authentication.SourceProvider {
      private final FileSources sources;

      Authentication(FileSources sources) {
         this.sources = sources;
      }

      @Override
      public void create(String sourceId, com.vmware.vapi.metadata.authentication.SourceTypes.CreateSpec spec,
                         AsyncContext<Void> asyncContext) {
         sources.create(sourceId, spec.getType(), spec.getFilepath(), asyncContext);
      }

      @Override
      public void delete(String sourceId, AsyncContext<Void> asyncContext) {
         sources.delete(sourceId, asyncContext);
      }

      @Override
      public void reload(String sourceId, AsyncContext<Void> asyncContext) {
         sources.reload(sourceId, asyncContext);
      }

      @Override
      public void list(AsyncContext<List<String>> asyncContext) {
         sources.list(asyncContext);
      }
   }

   private static final class Privilege implements com.vmware.vapi.metadata.privilege.SourceProvider {
      private final FileSources sources;

      Privilege(FileSources sources) {
         this.sources = sources;
      }

      @Override
      public void create(String sourceId, com.vmware.vapi.metadata.privilege.SourceTypes.CreateSpec spec,
                         AsyncContext<Void> asyncContext) {
         sources.create(sourceId, spec.getType(), spec.getFilepath(), asyncContext);
      }

      @Override
      public void delete(String sourceId, AsyncContext<Void> asyncContext) {
         sources.delete(sourceId, asyncContext);
      }

      @Override
      public void reload(String sourceId, AsyncContext<Void> asyncContext) {
         sources.reload(sourceId, asyncContext);
      }

      @Override
      public void list(AsyncContext<List<String>> asyncContext) {
         sources.list(asyncContext);
      }
   }

   private static final class Routing implements com.vmware.vapi.metadata.routing.SourceProvider {
      private final FileSources sources;

      Routing(FileSources sources) {
         this.sources = sources;
      }

      @Override
      public void create(String sourceId, com.vmware.vapi.metadata.routing.SourceTypes.CreateSpec spec,
                         AsyncContext<Void> asyncContext) {
         sources.create(sourceId, spec.getType(), spec.getFilepath(), asyncContext);
      }

      @Override
      public void delete(String sourceId, AsyncContext<Void> asyncContext) {
         sources.delete(sourceId, asyncContext);
      }

      @Override
      public void reload(String sourceId, AsyncContext<Void> asyncContext) {
         sources.reload(sourceId, asyncContext);
      }

      @Override
      public void list(AsyncContext<List<String>> asyncContext) {
         sources.list(asyncContext);
      }
   }
}
