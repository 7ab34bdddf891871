/*
 * Builds and runs a Resource Model query over ResourcePool objects and turns the returned rows
 * into ResourcePoolModel instances. The where methods add predicates and the select methods add
 * projections through inherited QueryBaseImpl calls, and each returns this so calls can be
 * chained. list() runs the query and passes the result set to processResult, which decodes each
 * row by position. Model fields whose projection was not selected stay null. The asynchronous list
 * forwards progress and errors unchanged and decodes only on a result.
 */
package com.vmware.vsphereshim.query.dataservice.impl;

import com.vmware.cis.data.ResourceModel;
import com.vmware.cis.data.ResourceModelTypes.ResourceItem;
import com.vmware.cis.data.ResourceModelTypes.ResultSet;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.ResourcePoolQuery;
import com.vmware.vsphereshim.query.model.ResourcePoolModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourcePoolQueryImpl extends QueryBaseImpl implements ResourcePoolQuery {

   /**
    * The model key serves as the id column, the sort key and the filter in whereResourcePool.
    * These three constant strings are also the switch labels in createResourcePoolModel, so a new
    * projection needs a matching case there.
    */
   private static final String ID_PROJECTION = "@modelKey";
   private static final String NAME_PROJECTION = "ResourcePool/name";
   private static final String RESOURCE_POOL_PROJECTION = "ResourcePool/resourcePool";

   private final Logger logger = LoggerFactory.getLogger(ResourcePoolQueryImpl.class);

   public ResourcePoolQueryImpl(ResourceModel resourceModelSvc) {
      super("ResourcePool", resourceModelSvc);
   }

   @Override
   public ResourcePoolQuery sortByResourcePool() {
      super.doSortBy(ID_PROJECTION);
      return this;
   }

   @Override
   public ResourcePoolQuery limitResults(long limit) {
      super.doLimitResults(limit);
      return this;
   }

   @Override
   public ResourcePoolQuery whereResourcePool(ComparisonOperator op, String... val) {
      // All given strings become one list of StringValues under a single predicate. For example,
      // whereName(op, "a", "b") passes two values with one operator.
      super.addPropertyPredicate(ID_PROJECTION, op, QueryHelper.stringToDataValue(val));
      return this;
   }

   @Override
   public ResourcePoolQuery whereName(ComparisonOperator op, String... val) {
      super.addPropertyPredicate(NAME_PROJECTION, op, QueryHelper.stringToDataValue(val));
      return this;
   }

   @Override
   public ResourcePoolQuery whereParent(ComparisonOperator op, String... val) {
      super.addPropertyPredicate("ResourcePool/parent/@moId", op, QueryHelper.stringToDataValue(val));
      return this;
   }

   @Override
   public ResourcePoolQuery whereIsRoot(ComparisonOperator op, boolean val) {
      // The single boolean is wrapped in a one-element list because the inherited predicate method
      // takes a list of values.
      List<DataValue> booleanList = Collections.singletonList(BooleanValue.getInstance(val));
      super.addPropertyPredicate("ResourcePool/isRootRP", op, booleanList);
      return this;
   }

   @Override
   public ResourcePoolQuery whereDatacenter(ComparisonOperator op, String... val) {
      super.addPropertyPredicate("ResourcePool/dc/@moId", op, QueryHelper.stringToDataValue(val));
      return this;
   }

   @Override
   public ResourcePoolQuery whereComputeResource(ComparisonOperator op, String... val) {
      super.addPropertyPredicate("ResourcePool/owner/@moId", op, QueryHelper.stringToDataValue(val));
      return this;
   }

   @Override
   public ResourcePoolQuery whereCluster(ComparisonOperator op, String... val) {
      super.addPropertyPredicate("ResourcePool/cluster/@moId", op, QueryHelper.stringToDataValue(val));
      return this;
   }

   @Override
   public ResourcePoolQuery selectId() {
      super.addProjection(ID_PROJECTION);
      return this;
   }

   @Override
   public ResourcePoolQuery selectName() {
      super.addProjection(NAME_PROJECTION);
      return this;
   }

   @Override
   public ResourcePoolQuery selectChildren() {
      super.addProjection(RESOURCE_POOL_PROJECTION);
      return this;
   }

   private List<ResourcePoolModel> processResult(ResultSet resultSet) {
      logger.debug(resultSet.toString());
      List<String> props = resultSet.getProperties();
      List<ResourcePoolModel> result = new ArrayList<ResourcePoolModel>();
      // One model is built per item, and the list keeps the result set's item order.
      for (ResourceItem item : resultSet.getItems()) {
         result.add(createResourcePoolModel(item, props));
      }

      return result;
   }

   private static ResourcePoolModel createResourcePoolModel(ResourceItem item, List<String> props) {
      String id = null;
      String name = null;
      List<ManagedObjectReference> children = null;
      ResourcePoolModel result = null;

      // Names and values are matched by index. With props [@modelKey, ResourcePool/name] and
      // values ["rp-1", "Pool A"], i = 0 sets id to rp-1 and i = 1 sets name to Pool A.
      for (int i = 0; i < props.size(); i++) {
         String prop = props.get(i);
         DataValue propVal = (DataValue) item.getPropertyValues().get(i);

         switch (prop) {
         case ID_PROJECTION:
            id = ((StringValue) propVal).getValue();
            break;
         case NAME_PROJECTION:
            name = ((StringValue) propVal).getValue();
            break;
         case RESOURCE_POOL_PROJECTION:
            // The children property arrives as a list of structs, and each struct is converted
            // into a managed object reference.
            children = createManagedEntityList(((ListValue) propVal).getList());
            break;
         default:
            // An unlisted property stops processing here only when assertions are enabled.
            // Otherwise it is skipped, and the model is built from the remaining properties.
            assert (false);
         }

      }

      result = new ResourcePoolModel(id, name, children);
      return result;
   }

   private static List<ManagedObjectReference> createManagedEntityList(List<DataValue> children) {
      // The list is presized to the number of children; an empty child list gives an empty result.
      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>(children.size());
      for (DataValue child : children) {
         StructValue sv = (StructValue) child;
         // The struct's type, value and serverGuid fields become, in that order, the type, id and
         // server arguments of the reference.
         String type = sv.getString("type");
         String moId = sv.getString("value");
         String serverGuid = sv.getString("serverGuid");
         result.add(new ManagedObjectReference(type, moId, serverGuid));
      }
      return result;
   }

   @Override
   public List<ResourcePoolModel> list() {
      ResultSet resultSet = super.doQuery();
      return processResult(resultSet);
   }

   @Override
   public void list(final AsyncCallback<List<ResourcePoolModel>> asyncCallback) {
      super.doQuery(new AsyncCallback<ResultSet>() {

         @Override
         public void onProgress(Progress progress) {
            asyncCallback.onProgress(progress);
         }

         @Override
         public void onResult(ResultSet result) {
            // Decoding runs inside the callback, so the caller receives ready models instead of
            // the raw result set.
            asyncCallback.onResult(processResult(result));
         }

         @Override
         public void onError(RuntimeException error) {
            asyncCallback.onError(error);
         }

      });
   }

}
