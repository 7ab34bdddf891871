/*
 * Builds and runs a query over "VirtualMachine" resources and turns the returned rows into
 * VirtualMachineModel objects. The where, select, sort and limit methods each hand a fixed
 * property path to the inherited query builder and return this, so calls can be chained before
 * list is called. Filters on related objects pass their ids through fromGlobalCisIds with the
 * related type name, while reference values read back are passed through toGlobalCisId. Both list
 * variants share processResult, which reads only the columns the result set reports and leaves the
 * other model fields null.
 */
package com.vmware.vsphereshim.query.dataservice_library.impl;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dp.ResultSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.VirtualMachineQuery;
import com.vmware.vsphereshim.query.model.VirtualMachineModel;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineQueryImpl extends QueryBaseImpl implements VirtualMachineQuery {
   /**
    * Resource type passed to the base class, and also the type name used for ids given to
    * whereVirtualMachine.
    */
   private final static String RESOURCE_NAME = "VirtualMachine";
   /**
    * Property path for the object itself, used to filter, sort and select by id.
    */
   private final static String MODEL_KEY = "@modelKey";
   /**
    * These strings go to where and select unchanged and must match the case labels in
    * createVirtualMachineModel, because that switch maps result columns back by these same
    * strings.
    */
   private final static String NAME_KEY = "name";
   private final static String POWER_STATE_KEY = "runtime/powerState";
   private final static String NUM_CPU_KEY = "config/hardware/numCPU";
   private final static String MEMORY_SIZE_KEY = "config/hardware/memoryMB";
   private final static String HARDWARE_VERSION_KEY = "config/version";
   private final static String ENVIRONMENT_BROWSER_KEY = "environmentBrowser";
   private final static String HOST_KEY = "runtime/host";
   /**
    * The datacenter, parent, cluster, resource pool and isNormalVMOrPrimaryFTVM keys are used only
    * in filters; none of them has a select method or a case in createVirtualMachineModel.
    */
   private final static String DATACENTER_KEY = "dc";
   private final static String PARENT_FOLDER_KEY = "parent";
   private final static String CLUSTER_KEY = "cluster";
   private final static String RESOURCEPOOL_KEY = "resourcePool";
   private final static String GUEST_OS_KEY = "config/guestId";
   private final static String NORMAL_OR_PRIMARY_FT_KEY = "isNormalVMOrPrimaryFTVM";

   public VirtualMachineQueryImpl(QueryService queryService) {
      super(RESOURCE_NAME, queryService);
   }

   @Override
   public VirtualMachineQuery sortByVirtualMachine() {
      // Orders by the object key rather than by name.
      this.orderBy(MODEL_KEY);
      return this;
   }

   @Override
   public VirtualMachineQuery limitResults(long limit) {
      this.doLimitResults(limit);
      return this;
   }

   @Override
   public VirtualMachineQuery whereVirtualMachine(ComparisonOperator op, String... val) {
      // Each id goes through fromGlobalCisIds with the VirtualMachine type name; the other filters
      // on related objects do the same with their own type name.
      super.where(MODEL_KEY, op, fromGlobalCisIds(RESOURCE_NAME, val));
      return this;
   }

   @Override
   public VirtualMachineQuery whereName(ComparisonOperator op, String... val) {
      // Name values are passed unchanged, unlike the id-based filters.
      super.where(NAME_KEY, op, val);
      return this;
   }

   @Override
   public VirtualMachineQuery whereFolder(ComparisonOperator op, String... val) {
      super.where(PARENT_FOLDER_KEY, op, fromGlobalCisIds("Folder", val));
      return this;
   }

   @Override
   public VirtualMachineQuery whereDatacenter(ComparisonOperator op, String... val) {
      super.where(DATACENTER_KEY, op, fromGlobalCisIds("Datacenter", val));
      return this;
   }

   @Override
   public VirtualMachineQuery whereHost(ComparisonOperator op, String... val) {
      super.where(HOST_KEY, op, fromGlobalCisIds("HostSystem", val));
      return this;
   }

   @Override
   public VirtualMachineQuery whereCluster(ComparisonOperator op, String... val) {
      super.where(CLUSTER_KEY, op, fromGlobalCisIds("ClusterComputeResource", val));
      return this;
   }

   @Override
   public VirtualMachineQuery whereResourcePool(ComparisonOperator op, String... val) {
      super.where(RESOURCEPOOL_KEY, op, fromGlobalCisIds("ResourcePool", val));
      return this;
   }

   @Override
   public VirtualMachineQuery wherePowerState(ComparisonOperator op, VirtualMachine.PowerState... val) {
      // The cast hands the power-state array to where as its array of values, rather than as one
      // nested element.
      super.where(POWER_STATE_KEY, op, (Object[]) val);
      return this;
   }

   @Override
   public VirtualMachineQuery whereIsNormalOrPrimary(ComparisonOperator op, boolean val) {
      // Only a single boolean is passed, so this filter compares against one value.
      super.where(NORMAL_OR_PRIMARY_FT_KEY, op, val);
      return this;
   }

   /**
    * Select query methods;
    */
   @Override
   public VirtualMachineQuery selectId() {
      // Each select method adds one property path. A model field is filled only when its path
      // appears in the result set's properties.
      super.select(MODEL_KEY);
      return this;
   }

   @Override
   public VirtualMachineQuery selectName() {
      super.select(NAME_KEY);
      return this;
   }

   @Override
   public VirtualMachineQuery selectPowerState() {
      super.select(POWER_STATE_KEY);
      return this;
   }

   @Override
   public VirtualMachineQuery selectCpuCount() {
      super.select(NUM_CPU_KEY);
      return this;
   }

   @Override
   public VirtualMachineQuery selectMemorySize() {
      super.select(MEMORY_SIZE_KEY);
      return this;
   }

   @Override
   public VirtualMachineQuery selectHost() {
      super.select(HOST_KEY);
      return this;
   }

   @Override
   public VirtualMachineQuery selectHardwareVersion() {
      super.select(HARDWARE_VERSION_KEY);
      return this;
   }

   @Override
   public VirtualMachineQuery selectEnvironmentBrowser () {
      super.select(ENVIRONMENT_BROWSER_KEY);
      return this;
   }

   @Override
   public VirtualMachineQuery selectGuestOs () {
      super.select(GUEST_OS_KEY);
      return this;
   }

   /**
    * Converts query results into VirtualMachine models
    */

   private List<VirtualMachineModel> processResult(ResultSet resultSet) {
      // A null or empty item array gives an empty, modifiable list instead of an exception.
      if (resultSet.getItems() == null || resultSet.getItems().length == 0) {
         return new ArrayList<>();
      }

      // The property list is read once and shared by every row, so all models have the same fields
      // filled.
      String[] props = resultSet.getProperties();
      List<VirtualMachineModel> result = new ArrayList<>();
      for (int i = 0; i < resultSet.getItems().length; i++) {
         // Row i is wrapped by ResourceItem.prepareResourceItem, and the models keep the result
         // set's row order.
         ResourceItem item = ResourceItem.prepareResourceItem(resultSet, i);
         result.add(createVirtualMachineModel(item, props));
      }
      return result;
   }

   private VirtualMachineModel createVirtualMachineModel(ResourceItem item, String[] props) {
      String id = null;
      String name = null;
      VirtualMachine.PowerState powerState = null;
      Long cpuCount = null;
      Long memorySize = null;
      String host = null;
      String hardwareVersion = null;
      String environmentBrowser = null;
      String guestId = null;

      // Walks only the properties the result set reports. Each case copies one column into a
      // local, and anything not reported stays null in the model.
      for (String prop : props) {
         switch(prop) {
            case MODEL_KEY:
               // Reference-valued columns (id, host, environment browser) are null-checked before
               // toGlobalCisId, so a missing reference yields a null field.
               if (item.get(MODEL_KEY) != null) {
                  id = toGlobalCisId((ManagedObjectReference) item.get(MODEL_KEY));
               }
               break;
            case NAME_KEY:
               name = (String) item.get(NAME_KEY);
               break;
            case POWER_STATE_KEY:
               powerState = (VirtualMachine.PowerState) item.get(POWER_STATE_KEY);
               break;
            case NUM_CPU_KEY:
               if (item.get(NUM_CPU_KEY) != null) {
                  // The CPU and memory columns are read as Integer and widened to Long; for
                  // example, a numCPU of 4 becomes 4L. A value of any other type throws
                  // ClassCastException.
                  cpuCount =  ((Integer) item.get(NUM_CPU_KEY)).longValue();
               }
               break;
            case MEMORY_SIZE_KEY:
               if (item.get(MEMORY_SIZE_KEY) != null) {
                  memorySize = ((Integer) item.get(MEMORY_SIZE_KEY)).longValue();
               }
               break;
            case HOST_KEY:
               if(item.get(HOST_KEY) != null) {
                  host = toGlobalCisId((ManagedObjectReference) item.get(HOST_KEY));
               }
               break;
            case HARDWARE_VERSION_KEY:
               hardwareVersion = (String) item.get(HARDWARE_VERSION_KEY);
               break;
            case ENVIRONMENT_BROWSER_KEY:
               if(item.get(ENVIRONMENT_BROWSER_KEY) != null) {
                  environmentBrowser = toGlobalCisId((ManagedObjectReference)item.get(ENVIRONMENT_BROWSER_KEY));
               }
               break;
            case GUEST_OS_KEY:
               guestId = (String) item.get(GUEST_OS_KEY);
               break;
            default:
               // An unexpected property fails here only when assertions are enabled; otherwise it
               // is skipped.
               assert false;
         }
      }

      VirtualMachineModel result = new VirtualMachineModel(id, name, powerState, cpuCount,
         memorySize, host, hardwareVersion, environmentBrowser, guestId);
      return result;
   }

   @Override
   public List<VirtualMachineModel> list() {
      // Runs the query synchronously with whatever filters, selections, order and limit were set
      // before this call.
      ResultSet resultSet =  super.doQuery();
      return processResult(resultSet);
   }

   @Override
   public void list(final AsyncCallback<List<VirtualMachineModel>> asyncCallback) {
      // Progress and errors are forwarded unchanged. Only the result is converted, through the
      // same processResult the synchronous list uses.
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
