/*
 * Turns a vAPI VM create spec into a vSphere VLSI CreateVM task through a chain of phases. Each
 * phase starts asynchronous calls, registers their futures under string keys and returns the next
 * phase, which collects those results. Begin validates the spec and makes stubs for the placement
 * IDs. Later phases derive the compute resource and resource pool and check that the cluster, pool
 * and host agree, then check that the datastore is mounted on a usable host. They then query
 * config options for the hardware version, read the datastore name, build the ConfigSpec and
 * create the VM in the placement folder, finishing with the new VM's reference value. The fields
 * computeResource, resourcePool, host and datastore are filled by earlier phases and read by later
 * ones.
 */
package com.vmware.vsphereshim.impl.vcenter.vm;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vcenter.VMTypes;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet.NetworkPropertyMapping;
import com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet.NetworkPropertyMappingBuilder;
import com.vmware.vsphereshim.impl.vcenter.vm.hardware.HardwareHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * {@link com.vmware.activity.Activity Activity} to migrate vapi VM.create() call to VLSI
 */
@TransientActivity
public class VmCreateActivity extends SimpleActivity<String> {

   private static final Logger logger = LoggerFactory.getLogger(VmCreateActivity.class);

   /**
    * Phase methods invoked on this instance give the Phase that each phase method returns as its
    * successor.
    */
   private static final VmCreateActivity PHASES = Phases.of(VmCreateActivity.class);

   /**
    * Keys for registered futures; each is registered by one phase and read back by the phase it
    * returns.
    */
   private static final String GET_COMPUTE_RESOURCE = "getComputeResource";
   private static final String GET_RESOURCE_POOL = "getResourcePool";
   private static final String GET_ENVIRONMENT_BROWSER = "getEnvironmentBrowser";
   private static final String QUERY_CONFIG_OPTION = "queryConfigOption";
   /**
    * CREATE_VM holds the monitored task's outcome, while CREATE_VM_TASK holds the task reference
    * returned by createVm.
    */
   private static final String CREATE_VM = "createVm";
   private static final String DATASTORE_NAME = "datastoreName";
   private static final String CREATE_VM_TASK = "createVmTask";

   /**
    * Both host sets are registered in phaseGetEnvironmentBrowser and compared in
    * phaseQueryConfigOption.
    */
   private static final String GET_DATASTORE_HOSTS = "getDatastoreHosts";
   private static final String GET_CLUSTER_HOSTS = "getClusterHosts";

   @Autowired
   private VmHelper vmHelper;

   @Autowired
   private HardwareHelper hardwareHelper;

   @Autowired
   private VcTaskMonitor vcTaskMonitor;

   private Client vlsiClient;

   private VMTypes.CreateSpec vmSpec;
   /**
    * Set in phaseBegin when a cluster is given, otherwise taken from the pool's owner or the
    * host's parent in phaseOnGetComputeResourceComplete.
    */
   private ComputeResource computeResource;
   /**
    * Set in phaseBegin from the spec or fetched as the compute resource's root pool; every path
    * sets it before phaseCreateVm.
    */
   private ResourcePool resourcePool;
   /**
    * Stays null unless the spec names a host, which also decides whether the cluster hosts are
    * fetched and whether createVm gets a host.
    */
   private HostSystem host;
   private Datastore datastore;
   /**
    * Given this activity and the same client; its initStart, initDone, add, loadStart, loadDone
    * and get calls are spread across the phases in that order.
    */
   private NetworkPropertyMappingBuilder networkMappingBuilder;

   public VmCreateActivity(Client vlsiClient, VMTypes.CreateSpec vmSpec) {
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());
      this.vlsiClient = vlsiClient;
      this.vmSpec = vmSpec;
      this.networkMappingBuilder = new NetworkPropertyMappingBuilder(this, vlsiClient);
   }

   public Phase phaseBegin() {
      // Throws instead of finishing, so the getPlacement() calls below never see a null placement,
      // folder or datastore.
      validateCreateSpec(vmSpec);
      // Translate IDs to managed object references
      if (vmSpec.getPlacement().getCluster() != null) {
         logger.trace("Handle compute resource {}...", vmSpec.getPlacement().getCluster());
         ManagedObjectReference clusterMoref = IdUtils.createClusterMoRef(
                 vmSpec.getPlacement().getCluster(), null);
         computeResource = vlsiClient.createStub(
                 ComputeResource.class, clusterMoref);
      }
      if (vmSpec.getPlacement().getResourcePool() != null) {
         logger.trace("Handle resource pool {}...", vmSpec.getPlacement().getResourcePool());
         ManagedObjectReference rpMoref = IdUtils.createResourcePoolMoRef(
                 vmSpec.getPlacement().getResourcePool(), null);
         resourcePool = vlsiClient.createStub(ResourcePool.class, rpMoref);
      }
      if (vmSpec.getPlacement().getHost() != null) {
         logger.trace("Handle host {}...", vmSpec.getPlacement().getHost());
         ManagedObjectReference hostMoref = IdUtils.createHostMoRef(
                 vmSpec.getPlacement().getHost(), null);
         host = vlsiClient.createStub(HostSystem.class, hostMoref);
      }


      // Validation makes the datastore mandatory, so this stub is created on every path.
      ManagedObjectReference datastoreMoref = IdUtils.createDatastoreMoRef(vmSpec.getPlacement().getDatastore(), null);
      datastore = vlsiClient.createStub(Datastore.class, datastoreMoref);

      Future<ManagedObjectReference> future = new BlockingFuture<>();
      // Validation requires a pool, cluster or host, so here a cluster was given and
      // computeResource is set. For example, a spec with only cluster c1 reads c1's root pool and
      // skips the compute resource lookup.
      if (resourcePool == null && host == null) {
         // Neither resource pool nor host is specified so compute resource is specified and we know it must be a cluster
         // So let's get its resource pool. This will be the root resource pool.
         computeResource.getResourcePool(future);
         registerFuture(GET_RESOURCE_POOL, future);
         return PHASES.phaseOnGetResourcePoolComplete();
      }

      // We already have a resource pool or host (non-standalone one so must be attached to a compute resource).
      if (resourcePool != null) {
         // Let's get its owner to know to which compute resource it belongs
         resourcePool.getOwner(future);
      } else if (host != null) {
         // Let's get the compute resource
         host.getParent(future);
      }

      registerFuture(GET_COMPUTE_RESOURCE, future);

      return PHASES.phaseOnGetComputeResourceComplete();
   }

   /**
    * Reached only when a pool or host was given; a ManagedObjectNotFound is blamed on the pool if
    * one was given, otherwise on the host.
    */
   public Phase phaseOnGetComputeResourceComplete() {
      ComputeResource cr;
      try {
         ManagedObjectReference crMoref = (ManagedObjectReference) getFutureResult(GET_COMPUTE_RESOURCE);
         cr = vlsiClient.createStub(ComputeResource.class, crMoref);
      } catch (ExecutionException e) {
         if (e.getCause() instanceof ManagedObjectNotFound) {
            if (resourcePool != null) {
               return finish(VapiErrorBuilder.build(NotFound.class,
                  "com.vmware.api.vcenter.vm.resourcepool_not_found",
                  vmSpec.getPlacement().getResourcePool()));
            } else {
               return finish(VapiErrorBuilder.build(NotFound.class,
                   "com.vmware.api.vcenter.vm.host_not_found",
                   vmSpec.getPlacement().getHost()));
            }
         }
         return finish(e.getCause());
      }

      if (computeResource == null) {
         computeResource = cr;
      } else if (!computeResource._getRef().getValue().equals(cr._getRef().getValue())) {
         if (resourcePool != null) {
            return finish(VapiErrorBuilder.build(InvalidArgument.class,
               "com.vmware.api.vcenter.vm.resourcepool_does_not_belong_to_cluster",
                vmSpec.getPlacement().getResourcePool(), vmSpec.getPlacement().getCluster()));
         } else {
            return finish(VapiErrorBuilder.build(InvalidArgument.class,
               "com.vmware.api.vcenter.vm.host_does_not_belong_to_cluster",
                vmSpec.getPlacement().getHost(), vmSpec.getPlacement().getCluster()));
         }
      }

      // A host was given without a pool, so the root pool of the host's compute resource is
      // fetched.
      if (resourcePool == null) {
         // We know that a compute resource is specified
         Future<ManagedObjectReference> future = new BlockingFuture<>();
         computeResource.getResourcePool(future);
         registerFuture(GET_RESOURCE_POOL, future);
         return PHASES.phaseOnGetResourcePoolComplete();
      }

      return PHASES.phaseGetEnvironmentBrowser();
   }

   /**
    * Any ManagedObjectNotFound here is reported as the cluster not being found.
    */
   public Phase phaseOnGetResourcePoolComplete() {
      try {
         ManagedObjectReference rpMoref = (ManagedObjectReference) getFutureResult(GET_RESOURCE_POOL);
         resourcePool = vlsiClient.createStub(ResourcePool.class, rpMoref);
      } catch (ExecutionException e) {
         if (e.getCause() instanceof ManagedObjectNotFound) {
            return finish(VapiErrorBuilder.build(NotFound.class,
               "com.vmware.api.vcenter.vm.cluster_not_found",
               vmSpec.getPlacement().getCluster()));
         }
         return finish(e.getCause());
      }
      return PHASES.phaseGetEnvironmentBrowser();
   }

   /**
    * Starts four independent reads (environment browser, network init, cluster hosts, datastore
    * hosts) without waiting; phaseQueryConfigOption collects all of them.
    */
   public Phase phaseGetEnvironmentBrowser() {
      logger.trace("Get environment browser...");

      final Future<ManagedObjectReference> future = new BlockingFuture<>();
      computeResource.getEnvironmentBrowser(future);
      registerFuture(GET_ENVIRONMENT_BROWSER, future);
      networkMappingBuilder.initStart();
      getComputeResourceHostStart();
      getDatastoreHostStart();

      return PHASES.phaseQueryConfigOption();
   }

   private void getComputeResourceHostStart() {
      // phaseQueryConfigOption reads GET_CLUSTER_HOSTS under this same condition, so the key is
      // never read unless registered.
      if (host == null) {
         // No host given, so collect all hosts of the compute resource
         Future<ManagedObjectReference[]> crHosts = new BlockingFuture<>();
         computeResource.getHost(crHosts);
         registerFuture(GET_CLUSTER_HOSTS, crHosts);
      }
   }

   /**
    * Returns every host of the compute resource, or only the given host; a null host array gives
    * an empty set.
    */
   private Set<ManagedObjectReference> getComputeResourceHostComplete() {
      Set<ManagedObjectReference> crHosts = new HashSet<>();
      if (host == null) {
         ManagedObjectReference[] hosts = (ManagedObjectReference[]) getUncheckedFutureResult(GET_CLUSTER_HOSTS);
         if (hosts != null) {
            for (ManagedObjectReference host : hosts) {
               crHosts.add(host);
            }
         }
      } else {
         crHosts.add(this.host._getRef());
      }

      return crHosts;
   }

   private void getDatastoreHostStart() {
      Future<Datastore.HostMount[]> dsHostFuture = new BlockingFuture<>();
      datastore.getHost(dsHostFuture);
      registerFuture(GET_DATASTORE_HOSTS, dsHostFuture);
   }

   /**
    * Collects the host reference (HostMount.key) of each mount; a null array gives an empty set.
    */
   private Set<ManagedObjectReference> getDatastoreHostComplete() {
      Datastore.HostMount[] hostMounts = (Datastore.HostMount[]) getUncheckedFutureResult(GET_DATASTORE_HOSTS);
      Set<ManagedObjectReference> dsHosts = new HashSet<>();
      if (hostMounts != null) {
         for (Datastore.HostMount hostMount : hostMounts) {
            dsHosts.add(hostMount.key);
         }
      }
      return dsHosts;
   }

   public Phase phaseQueryConfigOption() {
      Set<ManagedObjectReference> crHosts = getComputeResourceHostComplete();
      Set<ManagedObjectReference> dsHosts = getDatastoreHostComplete();
      // Fails when no candidate host mounts the datastore. For example, cluster hosts {h1, h2}
      // against mounts on {h3} fail, and an empty cluster host set always fails.
      if (Collections.disjoint(crHosts, dsHosts)) {
         if (host == null) {
            return finish(VapiErrorBuilder.build(InvalidArgument.class,
               "com.vmware.api.vcenter.vm.datastore_not_mounted_to_any_host",
               vmSpec.getPlacement().getDatastore()));
         } else {
            return finish(VapiErrorBuilder.build(InvalidArgument.class,
               "com.vmware.api.vcenter.vm.datastore_not_mounted_to_host",
               vmSpec.getPlacement().getDatastore(), vmSpec.getPlacement().getHost()));
         }
      }
      networkMappingBuilder.initDone();

      ManagedObjectReference envBrowserMoref = (ManagedObjectReference) getUncheckedFutureResult(
              GET_ENVIRONMENT_BROWSER);

      // Without an environment browser no config option can be queried, so the activity ends with
      // ResourceInaccessible.
      if (envBrowserMoref == null) {
         return finish(VapiErrorBuilder.build(ResourceInaccessible.class,
            "com.vmware.api.vcenter.vm.environment_browser_unavailable"));
      }

      EnvironmentBrowser environmentBrowser =
              vlsiClient.createStub(EnvironmentBrowser.class, envBrowserMoref);

      // The vAPI hardware version is mapped to the VIM version string that queryConfigOption
      // takes.
      String hardwareVersion = hardwareHelper.toVimHardwareVersion(vmSpec.getHardwareVersion());

      logger.trace("Query config option...");
      final Future<ConfigOption> future = new BlockingFuture<>();
      environmentBrowser.queryConfigOption(hardwareVersion, null, future);
      registerFuture(QUERY_CONFIG_OPTION, future);

      // Start loading the networks referenced by the spec
      networkMappingBuilder.add(vmHelper.getNetworks(vmSpec));
      networkMappingBuilder.loadStart();

      return PHASES.phaseGetDataStore();
   }

   public Phase phaseGetDataStore() {
      ConfigOption configOption;
      try {
         configOption = (ConfigOption) getFutureResult(QUERY_CONFIG_OPTION);
      } catch (ExecutionException e) {
         // A VMODL InvalidArgument from queryConfigOption is taken to mean the hardware version is
         // not supported.
         if (e.getCause() instanceof com.vmware.vim.binding.vmodl.fault.InvalidArgument) {
            logger.debug("vmodl.fault.InvalidArgument was thrown. Hardware version value might not be supported");
            logger.info("Could not find Config Options for hardware version {}", vmSpec.getHardwareVersion());
            return finish(VapiErrorBuilder.build(InvalidArgument.class,
               "com.vmware.api.vcenter.vm.hardware.version.not_supported",
               vmSpec.getHardwareVersion().toString()));
         } else {
            logger.error("Error retreiving ConfigOption.");
            return finish(e.getCause());
         }
      }

      // Completes the network load so that phaseCreateVm can call get() on the builder.
      networkMappingBuilder.loadDone();

      Future<String> future = new BlockingFuture<>();
      datastore.getName(future);
      registerFuture(DATASTORE_NAME, future);

      // The config option is passed as the next phase's argument instead of being kept in a field.
      return PHASES.phaseCreateVm(configOption);
   }

   public Phase phaseCreateVm(ConfigOption configOption) {
      String datastoreName;
      try {
         datastoreName = (String) getFutureResult(DATASTORE_NAME);
      } catch (ExecutionException e) {
         // A datastore that cannot be found is reported as NotFound with the datastore ID from the
         // spec.
         if (e.getCause() instanceof ManagedObjectNotFound) {
            return finish(VapiErrorBuilder.build(NotFound.class,
               "com.vmware.api.vcenter.vm.datastore_not_found",
               vmSpec.getPlacement().getDatastore()));
         } else {
            return finish(e.getCause());
         }
      }

      NetworkPropertyMapping networkMapping = (NetworkPropertyMapping) networkMappingBuilder.get();
      // Builds the VIM ConfigSpec from the spec, the queried config option, the datastore name and
      // the loaded network mapping.
      ConfigSpec configSpec = vmHelper.createVmConfigSpec(vmSpec, configOption, datastoreName, networkMapping);

      logger.trace("Created config spec");

      ManagedObjectReference resourcePoolMoref = resourcePool._getRef();

      // host is optional and might be null
      ManagedObjectReference hostMoref = null;
      // Without a host, createVm receives null for the host.
      if (host != null) {
         hostMoref = host._getRef();
      }

      ManagedObjectReference folderMoref = IdUtils.createFolderMoRef(vmSpec.getPlacement().getFolder(), null);
      Folder vmFolder = vlsiClient.createStub(Folder.class, folderMoref);
      logger.debug("Creating VM ... ");
      Future<ManagedObjectReference> future = new BlockingFuture<>();
      // createVm yields a task reference, not the VM; the VM reference comes from the monitored
      // task in phaseOnCreateVmComplete.
      vmFolder.createVm(configSpec, resourcePoolMoref, hostMoref, future);
      registerFuture(CREATE_VM_TASK, future);
      return PHASES.phaseOnCreateVMTaskComplete();
   }

   public Phase phaseOnCreateVMTaskComplete() {
      try {
         ManagedObjectReference taskMoRef = (ManagedObjectReference) getFutureResult(CREATE_VM_TASK);
         logger.debug("Task Moref = {}", taskMoRef);
         // The monitor turns the task into a future whose result the next phase reads as the new
         // VM's reference.
         java.util.concurrent.Future<ManagedObjectReference> taskFuture = vcTaskMonitor.monitorTask(taskMoRef);
         registerFuture(CREATE_VM, taskFuture);
         return PHASES.phaseOnCreateVmComplete();
      } catch (ExecutionException e) {
         return finish(getVapiErrorForCreateVm(e));
      }
   }

   public Phase phaseOnCreateVmComplete() {
      try {
         ManagedObjectReference targetVmMoref = (ManagedObjectReference) getFutureResult(CREATE_VM);
         // The VM reference value becomes the activity's string result.
         return finish(targetVmMoref.getValue());
      } catch (ExecutionException e) {
         return finish(getVapiErrorForCreateVm(e));
      }
   }

   /**
    * Validate the CreateSpec that the user provided in request if it's valid.
    * @param vmSpec the CreateSpec from the request
    */
   private void validateCreateSpec(final VMTypes.CreateSpec vmSpec) {
      // A guest OS is required and its name must not be blank.
      if (vmSpec.getGuestOS() == null || StringUtils.isBlank(vmSpec.getGuestOS().name())) {
         throw VapiErrorBuilder.build(InvalidArgument.class, "com.vmware.api.vcenter.vm.no_guest_specified");
      }

      final VMTypes.PlacementSpec placementSpec = vmSpec.getPlacement();
      if (placementSpec == null) {
         throw VapiErrorBuilder.build(InvalidArgument.class, "com.vmware.api.vcenter.vm.no_placement_spec");
      }

      if (placementSpec.getFolder() == null) {
         throw VapiErrorBuilder.build(InvalidArgument.class, "com.vmware.api.vcenter.vm.no_folder_in_placement_spec");
      }

      if (placementSpec.getDatastore() == null) {
         throw VapiErrorBuilder.build(InvalidArgument.class, "com.vmware.api.vcenter.vm.no_datastore_in_placement_spec");
      }

      // At least one of pool, cluster or host is needed for phaseBegin to derive the compute
      // resource.
      if (placementSpec.getResourcePool() == null
              && placementSpec.getCluster() == null
              && placementSpec.getHost() == null) {
         throw VapiErrorBuilder.build(InvalidArgument.class, "com.vmware.api.vcenter.vm.no_compute_resource_in_placement_spec");
      }
   }

   /**
    * Maps createVm failures to vAPI errors: a missing object whose reference value equals the
    * placement folder ID becomes folder_not_found, any other missing object a generic NotFound
    * with its value, DuplicateName becomes AlreadyExists with the name, and any other cause is
    * returned unchanged.
    */
   private Throwable getVapiErrorForCreateVm(ExecutionException exec) {
      Throwable t = exec.getCause();
      if (t instanceof ManagedObjectNotFound) {
         ManagedObjectNotFound e = (ManagedObjectNotFound) t;
         logger.error("Could not find managed object {}", e.getMessage());

         //  If the missing managed object is the placement folder, report
         //  "com.vmware.api.vcenter.vm.folder_not_found"; otherwise a generic not found error
         if (e.getObj().getValue().equals(vmSpec.getPlacement().getFolder())) {
            return VapiErrorBuilder.build(NotFound.class,
               "com.vmware.api.vcenter.vm.folder_not_found",
               vmSpec.getPlacement().getFolder());
         }
         return VapiErrorBuilder.build(NotFound.class,
            "com.vmware.api.vcenter.not_found",
            e.getObj().getValue());
      } else if (t instanceof DuplicateName) {
         DuplicateName e = (DuplicateName) t;
         return VapiErrorBuilder.build(AlreadyExists.class,
            "com.vmware.api.vcenter.vm.already_exists", e.getName());
      } else {
         return t;
      }
   }
}
