package com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet;

import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a {@link NetworkPropertyMapping} within the phases of an activity.
 *
 * Usage: create the builder with the owning activity, call initStart() in one
 * phase and initDone() in the next. Then add the networks that are needed,
 * call loadStart(), and in the following phase call loadDone() to get the
 * resulting {@link NetworkPropertyMapping}.
 *
 * @param <T> result type of the owning activity
 */
public class NetworkPropertyMappingBuilder<T>  {

   private static final Logger logger = LoggerFactory.getLogger(NetworkPropertyMappingBuilder.class);

   /**
    * The owning activity holds this builder's futures; the builder itself never waits on them.
    */
   private SimpleActivity<T> activity;

   private NetworkPropertyMapping mapping;

   private NetworkPropertyQuery query;

   /**
    * The keys are prefixed with the class name so they cannot collide with keys the activity
    * registers itself, such as "getConfigInfo".
    */
   private static final String INIT_FUTURE =
         NetworkPropertyMappingBuilder.class.getName() + "#initFuture";

   private static final String LOAD_FUTURE =
         NetworkPropertyMappingBuilder.class.getName() + "#loadFuture";

   public NetworkPropertyMappingBuilder(SimpleActivity<T> activity,
                                        Client vlsiClient) {

      this.activity = activity;
      // The query receives this same mapping instance. The builder never writes to the mapping;
      // get and loadDone both return it.
      this.mapping = new NetworkPropertyMapping();

      this.query = new NetworkPropertyQuery(vlsiClient, mapping);
   }

   /**
    * Add a network
    *
    * @param network - Network Id
    */
   public void add(ManagedObjectReference network) {
      query.add(network);
   }

   /**
    * Adds a list of network ids to the query.
    *
    * @param networks - Network Id list.
    */
   public void add(List<ManagedObjectReference> networks) {
      // A null list throws NullPointerException; an empty list adds nothing.
      for (ManagedObjectReference network : networks) {
         query.add(network);
      }
   }

   /**
    * Sets the VM moref used by the query.
    *
    * @param vm - VM moref.
    */
   public void setVM(ManagedObjectReference vm) {
      query.setVM(vm);
   }

   public NetworkPropertyMapping get() {
      return this.mapping;
   }

   /**
    * Starts the first phase of the network query which requires the
    * ServiceInstance Content.
    */
   public void initStart() {
      Future<ServiceInstanceContent> future = new BlockingFuture<>();

      // Initialize and start the query to retrieve the necessary managed objects
      query.initStart(future);
      // initDone reads this key in the next phase, so initStart must run in an earlier phase.
      activity.registerFuture(INIT_FUTURE, future);
   }

   /**
    * Retrieves the result of the ServiceInstance Content Query.
    */
   public void initDone() {
      ServiceInstanceContent content = activity.getUncheckedFutureResult(INIT_FUTURE);
      query.initDone(content);
   }

   /**
    * Starts the second phase of the query, if the query needs it.
    *
    * @return true if the query was started.
    */
   public boolean loadStart() {

      // loadDone repeats this check. isNeeded must give the same answer in both phases so that
      // LOAD_FUTURE is read exactly when it was registered.
      if (query.isNeeded()) {
         Future<PropertyCollector.ObjectContent[]> future = new BlockingFuture<>();

         // Start the query
         query.loadStart(future);
         activity.registerFuture(LOAD_FUTURE, future);

         return true;
      }

      return false;
   }


   /**
    * Retrieves the result of the second phase of the query to construct the
    * network information.
    */
   public NetworkPropertyMapping loadDone() {

      if (query.isNeeded()) {
         PropertyCollector.ObjectContent[] results = activity.getUncheckedFutureResult(LOAD_FUTURE);
         logger.debug("Network Properties: {}", (Object)results);

         query.loadDone(results);
      }

      return mapping;
   }
}
