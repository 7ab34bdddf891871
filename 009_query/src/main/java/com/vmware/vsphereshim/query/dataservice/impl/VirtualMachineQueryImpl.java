/*
 * Builds and runs a Resource Model query over VirtualMachine objects and converts each returned
 * row into a VirtualMachineModel. Filter methods add predicates on identity, placement, power
 * state and the normal-or-primary flag, and select methods add projections. Both work through
 * inherited QueryBaseImpl calls that return this for chaining. list() runs the query and decodes
 * rows by position, mapping each returned property name to one model field, and fields whose
 * projection was not selected stay null. The asynchronous list decodes the same way but delivers
 * models, progress and errors through the caller's callback.
 */
package com.vmware.vsphereshim.query.dataservice.impl;

import com.vmware.cis.data.ResourceModel;
import com.vmware.cis.data.ResourceModelTypes.ResourceItem;
import com.vmware.cis.data.ResourceModelTypes.ResultSet;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.VirtualMachineQuery;
import com.vmware.vsphereshim.query.model.VirtualMachineModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualMachineQueryImpl extends QueryBaseImpl implements VirtualMachineQuery {

   /**
    * These projection strings are also the switch labels in createVirtualMachineModel. A new
    * projection needs both a select method and a case there, or its value is not read into the
    * model.
    */
   private static final String ID_PROJECTION = "@modelKey";
   private static final String NAME_PROJECTION = "VirtualMachine/name";
   private static final String POWER_STATE_PROJECTION = "VirtualMachine/runtime/powerState";
   private static final String NUM_CPU_PROJECTION = "VirtualMachine/config/hardware/numCPU";
   private static final String MEMORY_SIZE_PROJECTION = "VirtualMachine/config/hardware/memoryMB";
   private static final String HARDWARE_VERSION_PROJECTION = "VirtualMachine/config/version";
   private static final String ENVIRONMENT_BROWSER_PROJECTION = "VirtualMachine/environmentBrowser/@moId";
   /**
    * The host path is both the filter in whereHost and the projection in selectHost, so filtering
    * and reading use the same property.
    */
   private static final String HOST_PROJECTION = "VirtualMachine/runtime/host/@moId";
   private static final String GUEST_OS_PROJECTION = "VirtualMachine/config/guestId";

   private final Logger logger = LoggerFactory.getLogger(VirtualMachineQueryImpl.class);

   public VirtualMachineQueryImpl(ResourceModel resourceModelSvc) {
      super("VirtualMachine", resourceModelSvc);
   }

   @Override
   public VirtualMachineQuery sortByVirtualMachine() {
      // Sorting uses the model key, the same property selectId reads and whereVirtualMachine
      // filters on.
      super.doSortBy(ID_PROJECTION);
      return this;
   }

   @Override
   public VirtualMachineQuery limitResults(long limit) {
      super.doLimitResults(limit);
      return this;
   }

   @Override
   public VirtualMachineQuery whereVirtualMachine(ComparisonOperator op, String... val) {
      // This does the same conversion as QueryHelper.stringToDataValue, but with the list presized
      // to the argument count. No arguments give an empty value list, and the later where methods
      // repeat this pattern.
      List<DataValue> idList = new ArrayList<DataValue>(val.length);
      for (String id : val) {
         idList.add(new StringValue(id));
      }
      super.addPropertyPredicate(ID_PROJECTION, op, idList);
      return this;
   }

   @Override
   public VirtualMachineQuery whereName(ComparisonOperator op, String... val) {
      List<DataValue> nameList = new ArrayList<DataValue>(val.length);
      for (String name : val) {
         nameList.add(new StringValue(name));
      }
      super.addPropertyPredicate(NAME_PROJECTION, op, nameList);
      return this;
   }

   @Override
   public VirtualMachineQuery whereFolder(ComparisonOperator op, String... val) {
      List<DataValue> folderList = new ArrayList<DataValue>(val.length);
      for (String folder : val) {
         folderList.add(new StringValue(folder));
      }
      // Folder, datacenter, cluster and resource pool filters compare against the @moId of the
      // related object, so callers pass object ids, not names.
      super.addPropertyPredicate("VirtualMachine/parent/@moId", op, folderList);
      return this;
   }

   @Override
   public VirtualMachineQuery whereDatacenter(ComparisonOperator op, String... val) {
      List<DataValue> datacenterList = new ArrayList<DataValue>(val.length);
      for (String datacenter : val) {
         datacenterList.add(new StringValue(datacenter));
      }
      super.addPropertyPredicate("VirtualMachine/dc/@moId", op, datacenterList);
      return this;
   }

   @Override
   public VirtualMachineQuery whereHost(ComparisonOperator op, String... val) {
      List<DataValue> hostList = new ArrayList<DataValue>(val.length);
      for (String host : val) {
         hostList.add(new StringValue(host));
      }
      super.addPropertyPredicate(HOST_PROJECTION, op, hostList);
      return this;
   }

   @Override
   public VirtualMachineQuery whereCluster(ComparisonOperator op, String... val) {
      List<DataValue> clusterList = new ArrayList<DataValue>(val.length);
      for (String cluster : val) {
         clusterList.add(new StringValue(cluster));
      }
      super.addPropertyPredicate("VirtualMachine/cluster/@moId", op, clusterList);
      return this;
   }

   @Override
   public VirtualMachineQuery whereResourcePool(ComparisonOperator op, String... val) {
      List<DataValue> resourcePoolList = new ArrayList<DataValue>(val.length);
      for (String resourcePool : val) {
         resourcePoolList.add(new StringValue(resourcePool));
      }
      super.addPropertyPredicate("VirtualMachine/resourcePool/@moId", op, resourcePoolList);
      return this;
   }

   @Override
   public VirtualMachineQuery wherePowerState(ComparisonOperator op, PowerState... val) {
      List<DataValue> powerStateList = new ArrayList<DataValue>(val.length);
      for (PowerState powerState : val) {
         // Power states are sent as their toString() text. Decoding goes the other way and parses
         // the returned text with PowerState.valueOf.
         powerStateList.add(new StringValue(powerState.toString()));
      }
      super.addPropertyPredicate(POWER_STATE_PROJECTION, op, powerStateList);
      return this;
   }

   @Override
   public VirtualMachineQuery whereIsNormalOrPrimary(ComparisonOperator op, boolean val) {
      // The single boolean is wrapped in a singleton list because the predicate method takes a
      // list of values.
      List<DataValue> booleanList = Collections.singletonList(BooleanValue.getInstance(val));
      super.addPropertyPredicate("VirtualMachine/isNormalVMOrPrimaryFTVM", op, booleanList);
      return this;
   }

   @Override
   public VirtualMachineQuery selectId() {
      super.addProjection(ID_PROJECTION);
      return this;
   }

   @Override
   public VirtualMachineQuery selectName() {
      super.addProjection(NAME_PROJECTION);
      return this;
   }

   @Override
   public VirtualMachineQuery selectPowerState() {
      super.addProjection(POWER_STATE_PROJECTION);
      return this;
   }

   @Override
   public VirtualMachineQuery selectCpuCount() {
      super.addProjection(NUM_CPU_PROJECTION);
      return this;
   }

   @Override
   public VirtualMachineQuery selectMemorySize() {
      super.addProjection(MEMORY_SIZE_PROJECTION);
      return this;
   }

   @Override
   public VirtualMachineQuery selectHost() {
      super.addProjection(HOST_PROJECTION);
      return this;
   }

   @Override
   public VirtualMachineQuery selectHardwareVersion() {
      super.addProjection(HARDWARE_VERSION_PROJECTION);
      return this;
   }

   @Override
   public VirtualMachineQuery selectEnvironmentBrowser() {
      super.addProjection(ENVIRONMENT_BROWSER_PROJECTION);
      return this;
   }

   @Override
   public VirtualMachineQuery selectGuestOs() {
      super.addProjection(GUEST_OS_PROJECTION);
      return this;
   }

   private List<VirtualMachineModel> processResult(ResultSet resultSet) {
      // The whole result set is logged at debug level before any row is decoded.
      logger.debug(resultSet.toString());
      List<String> props = resultSet.getProperties();
      List<VirtualMachineModel> result = new ArrayList<VirtualMachineModel>();
      for (ResourceItem item : resultSet.getItems()) {
         result.add(createVirtualMachineModel(item, props));
      }

      return result;
   }

   private VirtualMachineModel createVirtualMachineModel(ResourceItem item, List<String> props) {
      String id = null;
      String name = null;
      PowerState powerState = null;
      Long cpuCount = null;
      Long memorySize = null;
      String host = null;
      String hardwareVersion = null;
      String environmentBrowser = null;
      String guestId = null;
      VirtualMachineModel result = null;

      for (int i = 0; i < props.size(); i++) {
         String prop = props.get(i);
         // Index i links the i-th property name to the i-th value. For example, props [@modelKey,
         // VirtualMachine/config/hardware/numCPU] with values ["vm-1", IntegerValue 2] give id
         // vm-1 and cpuCount 2.
         DataValue propVal = (DataValue) item.getPropertyValues().get(i);

         switch (prop) {
         case ID_PROJECTION:
            id = ((StringValue) propVal).getValue();
            break;
         case NAME_PROJECTION:
            name = ((StringValue) propVal).getValue();
            break;
         case POWER_STATE_PROJECTION:
            // The returned text must be a name PowerState.valueOf accepts. This is the only
            // conversion in the switch beyond a cast.
            powerState = PowerState.valueOf(((StringValue) propVal).getValue());
            break;
         case NUM_CPU_PROJECTION:
            // CPU count, memory size, host and hardware version are read only when the value is
            // present and has the expected type. Otherwise the field stays null instead of the
            // cast being attempted.
            if (propVal != null && propVal instanceof IntegerValue) {
               // The long from IntegerValue is stored boxed, so a count that was not read can
               // remain null.
               cpuCount = ((IntegerValue) propVal).getValue();
            }
            break;
         case MEMORY_SIZE_PROJECTION:
            if (propVal != null && propVal instanceof IntegerValue) {
               memorySize = ((IntegerValue) propVal).getValue();
            }
            break;
         case HOST_PROJECTION:
            if (propVal != null && propVal instanceof StringValue) {
               host = ((StringValue) propVal).getValue();
            }
            break;
         case HARDWARE_VERSION_PROJECTION:
            if (propVal != null && propVal instanceof StringValue) {
               hardwareVersion = ((StringValue) propVal).getValue();
            }
            break;
         case ENVIRONMENT_BROWSER_PROJECTION:
            // Environment browser and guest id are cast without a type check, so they must arrive
            // as strings whenever they are projected.
            environmentBrowser = ((StringValue) propVal).getValue();
            break;
         case GUEST_OS_PROJECTION:
            guestId = ((StringValue) propVal).getValue();
            break;
         default:
            // An unknown property name fails the assertion only when assertions are enabled.
            // Otherwise it is ignored, and the remaining fields are still filled.
            assert (false);
         }

      }

      // Arguments follow the model constructor's order, and every field whose projection was not
      // returned is passed as null.
      result = new VirtualMachineModel(id, name, powerState, cpuCount, memorySize, host, hardwareVersion, environmentBrowser,
            guestId);
      return result;
   }

   @Override
   public List<VirtualMachineModel> list() {
      ResultSet resultSet = super.doQuery();
      return processResult(resultSet);
   }

   @Override
   public void list(final AsyncCallback<List<VirtualMachineModel>> asyncCallback) {
      super.doQuery(new AsyncCallback<ResultSet>() {

         @Override
         public void onProgress(Progress progress) {
            asyncCallback.onProgress(progress);
         }

         @Override
         public void onResult(ResultSet result) {
            // Decoding happens inside the callback, so the caller gets models instead of the raw
            // result set.
            asyncCallback.onResult(processResult(result));
         }

         @Override
         public void onError(RuntimeException error) {
            // Query errors are passed through unchanged, and no decoding is attempted.
            asyncCallback.onError(error);
         }

      });
   }

}
