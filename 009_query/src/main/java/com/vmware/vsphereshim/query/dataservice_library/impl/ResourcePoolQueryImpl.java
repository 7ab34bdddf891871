/*
 * Builds and runs queries over the data provider's ResourcePool model, turning each fluent call
 * into a base-class filter, selection, sort or limit and returning this for chaining. Filters on
 * pools, parents, datacenters, compute resources and clusters take global CIS id strings,
 * converted into typed ManagedObjectReference arrays before being stored. list runs the query and
 * maps each returned row into a ResourcePoolModel. The asynchronous list wraps the caller's
 * callback so the same mapping runs before onResult.
 */
package com.vmware.vsphereshim.query.dataservice_library.impl;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vim.dp.ResultSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.ResourcePoolQuery;
import com.vmware.vsphereshim.query.model.ResourcePoolModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResourcePoolQueryImpl extends QueryBaseImpl implements ResourcePoolQuery {
   private static final String RESOURCE_NAME = "ResourcePool";

   // Resource Pool RM attributes - DP side
   private static final String MODEL_KEY = "@modelKey";
   private static final String NAME_KEY = "name";
   private static final String RESOURCE_POOL_KEY = "resourcePool";

   // Resource Pool RM attributes - Shim side - for querying:
   private static final String PARENT_KEY = "parent";
   /**
    * This key and the ones below are used only in filters; no select method here requests them.
    */
   private static final String DATACENTER_KEY = "dc";
   private static final String COMPUTE_RESOURCE_KEY = "owner";
   private static final String CLUSTER_KEY = "cluster";
   /**
    * Compared with a single boolean through whereIsRoot.
    */
   private static final String IS_ROOT_KEY = "isRootRP";

   public ResourcePoolQueryImpl(QueryService queryService) {
      super(RESOURCE_NAME, queryService);
   }

   @Override
   public ResourcePoolQuery sortByResourcePool() {
      super.orderBy(MODEL_KEY);
      return this;
   }

   @Override
   public ResourcePoolQuery limitResults(long limit) {
      doLimitResults(limit);
      return this;
   }

   @Override
   public ResourcePoolQuery whereResourcePool(ComparisonOperator op, String... val) {
      super.where(MODEL_KEY, op, fromGlobalCisIds(RESOURCE_NAME, val));
      return this;
   }

   @Override
   public ResourcePoolQuery whereName(ComparisonOperator op, String... val) {
      super.where(NAME_KEY, op, val);
      return this;
   }

   /**
    * Parent ids are also converted as ResourcePool references.
    */
   @Override
   public ResourcePoolQuery whereParent(ComparisonOperator op, String... val) {
      super.where(PARENT_KEY, op, fromGlobalCisIds(RESOURCE_NAME, val));
      return this;
   }

   /**
    * The boolean is boxed and goes through the Boolean overload, so exactly one value is compared.
    */
   @Override
   public ResourcePoolQuery whereIsRoot(ComparisonOperator op, boolean val) {
      super.where(IS_ROOT_KEY, op, val);
      return this;
   }

   @Override
   public ResourcePoolQuery whereDatacenter(ComparisonOperator op, String... val) {
      super.where(DATACENTER_KEY, op, fromGlobalCisIds("Datacenter", val));
      return this;
   }

   @Override
   public ResourcePoolQuery whereComputeResource(ComparisonOperator op, String... val) {
      super.where(COMPUTE_RESOURCE_KEY, op, fromGlobalCisIds("ComputeResource", val));
      return this;
   }

   @Override
   public ResourcePoolQuery whereCluster(ComparisonOperator op, String... val){
      super.where(CLUSTER_KEY, op, fromGlobalCisIds("ClusterComputeResource", val));
      return this;
   }

   @Override
   public ResourcePoolQuery selectId() {
      super.select(MODEL_KEY);
      return this;
   }

   @Override
   public ResourcePoolQuery selectName() {
        super.select(NAME_KEY);
        return this;
   }

   /**
    * Children come back as raw references and are not converted to CIS ids like the pool's own id.
    */
   @Override
   public ResourcePoolQuery selectChildren() {
      super.select(RESOURCE_POOL_KEY);
      return this;
   }

   private List<ResourcePoolModel> processResult(ResultSet resultSet) {
      if (resultSet.getItems() == null || resultSet.getItems().length == 0) {
         return new ArrayList<ResourcePoolModel>();
      }
      String[] props = resultSet.getProperties();
      List<ResourcePoolModel> result = new ArrayList<ResourcePoolModel>();
      for (int i = 0; i < resultSet.getItems().length; ++i) {
         ResourceItem item = ResourceItem.prepareResourceItem(resultSet, i);
         result.add(createResourcePoolModel(item, props));
      }
      return result;
   }

   private static ResourcePoolModel createResourcePoolModel(
           ResourceItem item, String[] props) {
      String id = null;
      String name = null;
      List<ManagedObjectReference> children = null;
      for (String prop : props) {
         switch (prop) {
            case MODEL_KEY: {
               if (item.get(MODEL_KEY) != null) {
                  id = toGlobalCisId(item.<ManagedObjectReference>get(MODEL_KEY));
               }
            }
            break;
            case NAME_KEY: {
               name = item.<String>get(NAME_KEY);
            }
            break;
            case RESOURCE_POOL_KEY: {
               if (item.get(RESOURCE_POOL_KEY) != null) {
                  children = Arrays.asList(item.<ManagedObjectReference[]>get(RESOURCE_POOL_KEY));
               }
            }
            break;
            default:
               assert(false);
         }
      }
      ResourcePoolModel result =
              new ResourcePoolModel(id, name, children);
      return result;
   }

   /**
    * Blocks until the query finishes; failures arrive as the base class's shim exceptions.
    */
   @Override
   public List<ResourcePoolModel> list() {
      ResultSet resultSet = super.doQuery();
      return processResult(resultSet);
   }

   /**
    * The adapter forwards progress and errors unchanged and converts results with processResult.
    * The base class runs the query immediately, so the callback fires before this method returns.
    */
   @Override
   public void list(final AsyncCallback<List<ResourcePoolModel>> asyncCallback) {
      super.doQuery(new AsyncCallback<ResultSet>() {
         @Override
         public void onProgress(Progress progress) {
            asyncCallback.onProgress(progress);
         }

         @Override
         public void onResult(ResultSet result) {
            asyncCallback.onResult(processResult(result));
         }

         @Override
         public void onError(RuntimeException error) {
            asyncCallback.onError(error);
         }
      });
   }
}
