package com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which permits to query (multiple) network properties in a single VLSI
 * call. Also handles the state machine of the VLSI call.
 */
class NetworkPropertyQuery {

   private final static Logger logger = LoggerFactory.getLogger(
                                           NetworkPropertyMappingBuilder.class);

   // Various TypeName and WSDL name definitions
   private final static TypeName VIRTUAL_MACHINE_TYPENAME =
         VlsiUtil.getTypeName(VirtualMachine.class);
   private final static TypeName DVSWITCH_TYPENAME =
         VlsiUtil.getTypeName(DistributedVirtualSwitch.class);
   private final static TypeName DVPORTGROUP_TYPENAME =
         VlsiUtil.getTypeName(DistributedVirtualPortgroup.class);
   private final static TypeName OPAQUENETWORK_TYPENAME =
         VlsiUtil.getTypeName(OpaqueNetwork.class);
   private final static TypeName NETWORK_TYPENAME =
         VlsiUtil.getTypeName(Network.class);

   private final static String VMW_DVSWITCH_WSDLNAME =
         VlsiUtil.getWsdlName(VmwareDistributedVirtualSwitch.class);
   private final static String DVSWITCH_WSDLNAME =
         VlsiUtil.getWsdlName(DistributedVirtualSwitch.class);
   private final static String DVPORTGROUP_WSDLNAME =
         VlsiUtil.getWsdlName(DistributedVirtualPortgroup.class);
   private final static String OPAQUENETWORK_WSDLNAME =
         VlsiUtil.getWsdlName(OpaqueNetwork.class);
   private final static String NETWORK_WSDLNAME =
         VlsiUtil.getWsdlName(Network.class);

   private final static String DVPORTGROUP_DVSWITCH_PROPPATH =
                                  "config.distributedVirtualSwitch";
   private final static String NETWORK_NAME_PROPPATH =
                                  "name";
   private final static String DVSWITCH_UUID_PROPPATH =
                                  "summary.uuid";
   private final static String OPAQUENETWORK_SUMMARY_PROPPATH =
                                  "summary";

   private final static String SERVICE_INSTANCE = "ServiceInstance";

   // Instance
   private Client vlsiClient;
   /**
    * Network references queried directly. add() keeps the list free of nulls and duplicates, and
    * it must not change after loadStart().
    */
   private List<ManagedObjectReference> networks;
   private ManagedObjectReference vm;
   private PropertyCollector propertyCollector;
   private NetworkPropertyMapping mapping;
   /**
    * Set by loadStart() once the query is issued. From then on add(), setVM(), initStart(),
    * initDone() and loadStart() trip their asserts when assertions are enabled.
    */
   private boolean initialized;

   /**
    * Public constructor.
    *
    * @param vlsiClient - the VLSI client to use.
    * @param networkMapping - NetworkPropertyMapping which should be populated.
    */
   public NetworkPropertyQuery(Client vlsiClient,
                               NetworkPropertyMapping networkMapping) {

      this.vlsiClient = vlsiClient;
      this.networks = new java.util.ArrayList<ManagedObjectReference>();
      this.vm = null;
      this.propertyCollector = null;
      this.mapping = networkMapping;
      this.initialized = false;
   }

   /**
    * Requests the property query for the given NETWORK object (this can either
    * be a DvPortgroup or an Opaque or VSS Network instance).
    *
    * @param network - reference to the Network object for which the necessary
    *            properties should be queried.
    */
   public void add(ManagedObjectReference network) {
      // Null and duplicate references are dropped, so each network appears once in the ObjectSpec
      // array built by createFilterSpecs().
      assert !initialized;
      if (network != null && !networks.contains(network)) {
         networks.add(network);
      }
   }

   /**
    * Requests the property query for the network objects belonging to the
    * given VirtualMachine instance.
    *
    * @param vm - reference to VM.
    */
   public void setVM(ManagedObjectReference vm) {
      assert !initialized;
      // Only one VM is tracked. A later call replaces the earlier VM, and passing null removes it
      // from the query.
      this.vm = vm;
   }

   /**
    * Indicates whether this has been actually used in the current context
    * (i.e. we have at least one network or VM object).
    */
   public boolean isNeeded() {
      // loadStart() asserts this, so callers should skip the whole initStart/initDone/loadStart
      // sequence when it returns false.
      return this.networks.size() > 0 || this.vm != null;
   }

   /**
    * Initiates the (asynchronous) network property retrieval.
    * The Future parameter later should be passed to initDone().
    *
    * @param f - the Future to use.
    */
   public void initStart(Future<ServiceInstanceContent> f) {
      assert !initialized;
      ServiceInstance si =
            vlsiClient.createStub(ServiceInstance.class, SERVICE_INSTANCE);
      // The ServiceInstanceContent arrives through f. The caller must hand it to initDone() before
      // calling loadStart().
      si.getContent(f);
   }

   /**
    * Completes the initStart() operation.
    * This retrieves the PropertyCollector to use for the next step.
    *
    * @param content - content of the ServiceInstance object.
    */
   public void initDone(ServiceInstanceContent content) {
      assert !initialized;
      this.propertyCollector = vlsiClient.createStub(PropertyCollector.class,
                                                     content.propertyCollector);
   }

   /**
    * Initiates the (asynchronous) VLSI calls.
    *
    * @param f - the Future to use for the current asynchronous state.
    */
   public void loadStart(Future<PropertyCollector.ObjectContent[]> f) {
      assert !initialized;
      // Requires initDone() to have run, since the PropertyCollector stub comes from the
      // ServiceInstanceContent.
      assert this.propertyCollector != null;
      assert this.isNeeded();

      PropertyCollector.FilterSpec[] filterSpecs = createFilterSpecs();
      logger.debug("loadStart filterSpecs: {}", filterSpecs);
      propertyCollector.retrieveContents(filterSpecs, f);
      // Set only after the request is issued. If createFilterSpecs() or retrieveContents() throws,
      // the query is still modifiable.
      this.initialized = true;
   }

   /**
    * Completes the loadStart() operation.
    *
    * @param objectContents - the results of the VLSI call.
    */
   public void loadDone(PropertyCollector.ObjectContent[] objectContents) {
      assert this.isNeeded();
      // A null result is treated as no objects returned, so the mapping is left as it was.
      if (objectContents != null) {
         for(int i=0; i < objectContents.length; i++) {
            process(objectContents[i]);
         }
      }

      logger.debug("loadDone:\n{}", this.toString());
   }

   /**
    * Processes the given ObjectContent result.
    *
    * @param oc - ObjectContent to process.
    */
   private void process(PropertyCollector.ObjectContent oc) {
      ManagedObjectReference obj = oc.getObj();
      String objType = obj.getType();

      // Switches are accepted under both the VMware subtype name and the base
      // DistributedVirtualSwitch name, because the reported type is the concrete one.
      if (VMW_DVSWITCH_WSDLNAME.equals(objType)
          || DVSWITCH_WSDLNAME.equals(objType)) {

         DynamicProperty[] propSet = oc.getPropSet();
         for(int i=0; i < propSet.length; i++) {
            if (DVSWITCH_UUID_PROPPATH.equals(propSet[i].getName())) {
               String dvsUuid = (String) (propSet[i].getVal());
               // The mapping is keyed by the managed object value, not the full reference.
               mapping.setDvSwitchUuid(obj.getValue(), dvsUuid);
            } else {
               logger.warn("process: " +
                           "Unexpected property '{}' received: '{}'",
                           propSet[i].getName(),
                           propSet[i].getVal());
            }
         }

      } else if (DVPORTGROUP_WSDLNAME.equals(objType)) {
         DynamicProperty[] propSet = oc.getPropSet();
         for(int i=0; i < propSet.length; i++) {
            if (DVPORTGROUP_DVSWITCH_PROPPATH.equals(propSet[i].getName())) {
               ManagedObjectReference dvsMoRef =
                     (ManagedObjectReference) (propSet[i].getVal());
               mapping.setDvPortgroupToDvSwitch(obj.getValue(),
                                                dvsMoRef.getValue());

            } else if (!NETWORK_NAME_PROPPATH.equals(propSet[i].getName())) {
               logger.warn("process: " +
                           "Unexpected property '{}' received: '{}'",
                           propSet[i].getName(),
                           propSet[i].getVal());
            }
         }

      } else if (OPAQUENETWORK_WSDLNAME.equals(objType)) {
         DynamicProperty[] propSet = oc.getPropSet();
         for(int i=0; i < propSet.length; i++) {
            if (OPAQUENETWORK_SUMMARY_PROPPATH.equals(propSet[i].getName())) {
               OpaqueNetwork.Summary summary =
                     (OpaqueNetwork.Summary) (propSet[i].getVal());
               mapping.setOpaqueNetworkInfo(obj.getValue(),
                                            summary.getOpaqueNetworkType(),
                                            summary.getOpaqueNetworkId());

            } else if (!NETWORK_NAME_PROPPATH.equals(propSet[i].getName())) {
               logger.warn("process: " +
                           "Unexpected property '{}' received: '{}'",
                           propSet[i].getName(),
                           propSet[i].getVal());
            }
         }

      } else if (NETWORK_WSDLNAME.equals(objType)) {
         DynamicProperty[] propSet = oc.getPropSet();
         for(int i=0; i < propSet.length; i++) {
            if (NETWORK_NAME_PROPPATH.equals(propSet[i].getName())) {
               String name = (String) (propSet[i].getVal());
               mapping.setNetworkName(obj.getValue(), name);
            } else {
               logger.warn("process: " +
                           "Unexpected property '{}' received: '{}'",
                           propSet[i].getName(),
                           propSet[i].getVal());
            }
         }

      } else {
         // Any other type means the traversals or property specs returned something this class
         // does not map. It is logged and otherwise ignored.
         logger.warn("process: Unexpected object type '{}' for {} encountered",
                     objType, obj);
      }
   }

   /**
    * Creates the FilterSpec[] array to use in the PropertyCollector
    * retrieveContents() VLSI method.
    */
   private PropertyCollector.FilterSpec[] createFilterSpecs() {

      // One ObjectSpec per network plus one for the VM, if set. Example: 3 networks and a VM give
      // n = 4, with networks at 0..2 and the VM at 3.
      int n = networks.size() + ((vm != null) ? 1 : 0);
      PropertyCollector.ObjectSpec[] objectSet
         = new PropertyCollector.ObjectSpec[n];
      for(int i=0; i < networks.size(); i++) {
         objectSet[i] = createNetworkObjectSpec(networks.get(i));
      }

      if (vm != null) {
         objectSet[n-1] = createVMObjectSpec(vm);
      }

      // One PropertySpec per network type. The collector applies each spec to the objects whose
      // type matches, so a single filter covers every object.
      PropertyCollector.PropertySpec[] propSet =
         new PropertyCollector.PropertySpec[4];
      propSet[0] = createNetworkPropertySpec();
      propSet[1] = createDvSwitchPropertySpec();
      propSet[2] = createDvPortgroupPropertySpec();
      propSet[3] = createOpaqueNetworkPropertySpec();

      PropertyCollector.FilterSpec filterSpec
            = new PropertyCollector.FilterSpec(propSet, objectSet, false);

      PropertyCollector.FilterSpec[] filterSpecs =
         new PropertyCollector.FilterSpec[1];
      filterSpecs[0] = filterSpec;
      return filterSpecs;
   }

   /**
    * Creates the necessary ObjectSpec for the given Network object.
    */
   private static PropertyCollector.ObjectSpec createNetworkObjectSpec(
                                                  ManagedObjectReference moRef) {
      // Only portgroups get a traversal to their switch. Standard and opaque networks need no
      // further objects to resolve their properties.
      if (DVPORTGROUP_WSDLNAME.equals(moRef.getType())) {
         return createDVPortgroupObjectSpec(moRef);
      } else {
         return createBasicNetworkObjectSpec(moRef);
      }
   }

   // ObjectSpec without SelectionSpec[]
   private static PropertyCollector.ObjectSpec createBasicNetworkObjectSpec(
                                                  ManagedObjectReference moRef)
   {
      return new PropertyCollector.ObjectSpec(
               moRef, // obj
               false, // skip
               null); // selectSet
   }

   // Create the specific ObjectSpec (with SelectionSpec[]) for a DVPortgroup.
   private static PropertyCollector.ObjectSpec createDVPortgroupObjectSpec(
                                                  ManagedObjectReference moRef)
   {
      PropertyCollector.SelectionSpec[] selectSet =
            new PropertyCollector.SelectionSpec[1];
      // The traversal name is built from the portgroup's value, so a portgroup "x" yields
      // "x-dvswitch". Each portgroup's spec therefore has its own name.
      selectSet[0] = new PropertyCollector.TraversalSpec(
                          moRef.getValue() + "-dvswitch",
                          DVPORTGROUP_TYPENAME,
                          DVPORTGROUP_DVSWITCH_PROPPATH,
                          false, // skip
                          null); // selectSet

      return new PropertyCollector.ObjectSpec(
               moRef, // obj
               false, // skip
               selectSet);
   }

   // Creates the ObjectSpec with all necessary SelectionSpec information
   // to traverse all VirtualMachine's networks to the DVSwitch objects *for
   // DvPortgroup objects*.
   private static PropertyCollector.ObjectSpec createVMObjectSpec(
                                                  ManagedObjectReference moRef)
   {
      PropertyCollector.SelectionSpec[] dvSwitchSelectSet =
            new PropertyCollector.SelectionSpec[1];

      // Because this traversal is typed DistributedVirtualPortgroup, it only follows portgroups.
      // Standard and opaque networks reached from the VM stop there.
      dvSwitchSelectSet[0] = new PropertyCollector.TraversalSpec(
                                "portgroup-dvswitch",
                                DVPORTGROUP_TYPENAME,
                                DVPORTGROUP_DVSWITCH_PROPPATH,
                                false, // skip
                                null); // selectSet

      PropertyCollector.SelectionSpec[] vmSelectSet =
            new PropertyCollector.SelectionSpec[1];

      // Follows VirtualMachine.network to every network the VM is attached to. Each network
      // reached is then offered to dvSwitchSelectSet.
      vmSelectSet[0] = new PropertyCollector.TraversalSpec(
                          "virtual-machine-network",
                          VIRTUAL_MACHINE_TYPENAME,
                          "network",
                          false, // skip
                          dvSwitchSelectSet);

      // The VM itself is skipped because no VM properties are requested. Only the objects reached
      // through the traversals are reported.
      return new PropertyCollector.ObjectSpec(
               moRef, // obj
               true,  // skip -> all SelectionSpecs are to be searched
               vmSelectSet);
   }

   // PropertySpec which handles any (single) Network instance property
   private static PropertyCollector.PropertySpec createNetworkPropertySpec() {
      return new PropertyCollector.PropertySpec(
                  NETWORK_TYPENAME,       // type
                  false,                  // skip
                  new String[]{ NETWORK_NAME_PROPPATH }); // pathSet
   }

   // PropertySpec which handles any (single) DistributedVirtualSwitch
   // instance property
   private static PropertyCollector.PropertySpec createDvSwitchPropertySpec() {
      return new PropertyCollector.PropertySpec(
                  DVSWITCH_TYPENAME,      // type
                  false,                  // skip
                  new String[]{ DVSWITCH_UUID_PROPPATH }); // pathSet
   }

   // PropertySpec which handles any (single) DistributedVirtualPortgroup
   // instance property
   private static PropertyCollector.PropertySpec createDvPortgroupPropertySpec()
   {
      return new PropertyCollector.PropertySpec(
                  DVPORTGROUP_TYPENAME,   // type
                  false,                  // skip
                  new String[]{ DVPORTGROUP_DVSWITCH_PROPPATH }); // pathSet
   }

   // PropertySpec which handles any (single) OpaqueNetwork instance property
   private static PropertyCollector.PropertySpec createOpaqueNetworkPropertySpec()
   {
      return new PropertyCollector.PropertySpec(
                  OPAQUENETWORK_TYPENAME,         // type
                  false,                          // skip
                  new String[]{ OPAQUENETWORK_SUMMARY_PROPPATH }); // pathSet
   }

}
