/* Stand-in for the maker's API runtime (metadata services): only what this project calls. */
package com.vmware.vapi.metadata.service;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.metadata.SourceCreateSpec;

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

   /** One kind's sources service; each kind's provider interface differs only in its spec type. */
   private abstract static class Sources<S extends SourceCreateSpec> {
      private final FileSources sources;

      Sources(FileSources sources) {
         this.sources = sources;
      }

      public void create(String sourceId, S spec, AsyncContext<Void> asyncContext) {
         sources.create(sourceId, spec.getType(), spec.getFilepath(), asyncContext);
      }

      public void delete(String sourceId, AsyncContext<Void> asyncContext) {
         sources.delete(sourceId, asyncContext);
      }

      public void reload(String sourceId, AsyncContext<Void> asyncContext) {
         sources.reload(sourceId, asyncContext);
      }

      public void list(AsyncContext<List<String>> asyncContext) {
         sources.list(asyncContext);
      }
   }

   private static final class Metamodel
         extends Sources<com.vmware.vapi.metadata.metamodel.SourceTypes.CreateSpec>
         implements com.vmware.vapi.metadata.metamodel.SourceProvider {
      Metamodel(FileSources sources) {
         super(sources);
      }
   }

   private static final class Cli extends Sources<com.vmware.vapi.metadata.cli.SourceTypes.CreateSpec>
         implements com.vmware.vapi.metadata.cli.SourceProvider {
      Cli(FileSources sources) {
         super(sources);
      }
   }

   private static final class Authentication
         extends Sources<com.vmware.vapi.metadata.authentication.SourceTypes.CreateSpec>
         implements com.vmware.vapi.metadata.authentication.SourceProvider {
      Authentication(FileSources sources) {
         super(sources);
      }
   }

   private static final class Privilege
         extends Sources<com.vmware.vapi.metadata.privilege.SourceTypes.CreateSpec>
         implements com.vmware.vapi.metadata.privilege.SourceProvider {
      Privilege(FileSources sources) {
         super(sources);
      }
   }

   private static final class Routing extends Sources<com.vmware.vapi.metadata.routing.SourceTypes.CreateSpec>
         implements com.vmware.vapi.metadata.routing.SourceProvider {
      Routing(FileSources sources) {
         super(sources);
      }
   }
}
