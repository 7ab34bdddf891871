/*
 * Resolves and cross-checks the placement targets of a VM request (folder, resource pool, host,
 * cluster and datastore) on behalf of an owning SimpleActivity. validate checks that the required
 * ids are present, and createStubsFromIdentifiers turns them into managed object stubs. Most
 * remaining methods come in Start/Done pairs: a Start method issues an asynchronous property read
 * and registers its future on the activity under a tag constant, and the matching Done method
 * reads that tag in a later phase and turns vSphere faults into vAPI errors. The stub fields are
 * shared state filled in along the way, so each step depends on what earlier steps set.
 */
package com.vmware.vsphereshim.impl.vcenter.vm;

import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the result type of the owning activity. The helper uses the activity only to register and
 * read futures.
 */
public class PlacementHelper<T> {

    private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();

    private static final Logger logger = LoggerFactory.getLogger(PlacementHelper.class);

    /**
     * Each tag keys one future stored in the activity. A Done method must read the same tag that
     * its Start method registered, or the lookup finds nothing.
     */
    private static final String GET_COMPUTE_RESOURCE = "getComputeResource";
    private static final String GET_DATASTORE_NAME = "getDatastoreName";
    private static final String GET_RESOURCE_POOL = "getResourcePool";
    private static final String GET_ENVIRONMENT_BROWSER = "getEnvironmentBrowser";
    private static final String GET_CLUSTER_HOSTS = "getClusterHosts";
    private static final String GET_DATASTORE_HOSTS = "getDatastoreHosts";

    private SimpleActivity<T> activity;
    private VlsiUtil vlsiUtil;
    private Client vlsiClient;

    // ids
    private String folderId;
    /**
     * These are raw API ids taken from the request, and null means that part of the placement was
     * not given. Each one is converted with idToMoid before use.
     */
    private String resourcePoolId;
    private String hostId;
    private String clusterId;
    private String datastoreId;

    // managed object stubs
    private Folder folder;
    /**
     * Stubs are created from the ids in createStubsFromIdentifiers. computeResource and
     * resourcePool can also be filled in later from vSphere lookups when the request did not name
     * them.
     */
    private ComputeResource computeResource;
    private ResourcePool resourcePool;
    private HostSystem host;
    private Datastore datastore;


    /**
     * The constructor only stores its arguments. It does not check them and makes no remote calls.
     */
    PlacementHelper(SimpleActivity<T> activity, VlsiUtil vlsiUtil, Client vlsiClient,
                           String folder,
                           String resourcePool,
                           String host,
                           String cluster,
                           String datastore) {
        this.activity = activity;
        this.vlsiUtil = vlsiUtil;
        this.vlsiClient = vlsiClient;
        this.folderId = folder;
        this.resourcePoolId = resourcePool;
        this.hostId = host;
        this.clusterId = cluster;
        this.datastoreId = datastore;
    }

    public Folder getFolder() {
        return folder;
    }

    /**
     * This returns null until createStubsFromIdentifiers has run, or when the request gave no
     * folder.
     */
    public ManagedObjectReference getFolderRef() {
        if (folder == null) {
            return null;
        }

        return folder._getRef();
    }

    /**
     * This stays null when no pool id was given, until getResourcePoolDone fetches the cluster's
     * pool.
     */
    public ManagedObjectReference getResourcePoolRef() {
        if (resourcePool == null) {
            return null;
        }
        return resourcePool._getRef();
    }

    public ManagedObjectReference getHostRef() {
        if (host == null) {
            return null;
        }
        return host._getRef();
    }

    public ManagedObjectReference getDatastoreRef() {
        if (datastore == null) {
            return null;
        }
        return datastore._getRef();
    }


    /**
     * Only the presence of ids is checked, not whether the objects exist. The checks run in order,
     * so a spec missing both the folder and the datastore reports the missing folder. For example,
     * folder, datastore and host together pass, but folder and datastore alone fail with
     * no_compute_resource_in_placement_spec.
     */
    void validate() {

        // folder is required
        if (folderId == null) {
            throw (InvalidArgument) VapiErrorBuilder.build(InvalidArgument.class,
                    "com.vmware.api.vcenter.vm.no_folder_in_placement_spec");
        }

        // datastore is required
        if (datastoreId == null) {
            throw (InvalidArgument) VapiErrorBuilder.build(InvalidArgument.class,
                    "com.vmware.api.vcenter.vm.no_datastore_in_placement_spec");
        }

        // resourcePool or cluster or host is required
        if (resourcePoolId == null && clusterId == null && hostId == null) {
            throw (InvalidArgument) VapiErrorBuilder.build(InvalidArgument.class,
                    "com.vmware.api.vcenter.vm.no_compute_resource_in_placement_spec");
        }
    }


    /**
     * A stub is created only for each non-null id, so the fields of absent ids stay null. The
     * cluster id becomes a cluster moref but is stored as a ComputeResource stub.
     */
    void createStubsFromIdentifiers() {

        if (folderId != null) {
            logger.trace("Handle folder {}...", folderId);
            ManagedObjectReference folderMoref = IdUtils.createFolderMoRef(vlsiUtil.idToMoid(folderId), null);
            this.folder = vlsiClient.createStub(Folder.class, folderMoref);
        }

        if (resourcePoolId != null) {
            logger.trace("Handle resource pool {}...", resourcePoolId);
            ManagedObjectReference rpMoref = IdUtils.createResourcePoolMoRef(vlsiUtil.idToMoid(resourcePoolId), null);
            this.resourcePool = vlsiClient.createStub(ResourcePool.class, rpMoref);
        }

        if (hostId != null) {
            logger.trace("Handle host {}...", hostId);
            ManagedObjectReference hostMoref = IdUtils.createHostMoRef(vlsiUtil.idToMoid(hostId), null);
            this.host = vlsiClient.createStub(HostSystem.class, hostMoref);
        }

        if (clusterId != null) {
            logger.trace("Handle compute resource {}...", clusterId);
            ManagedObjectReference clusterMoref = IdUtils.createClusterMoRef(vlsiUtil.idToMoid(clusterId), null);
            this.computeResource = vlsiClient.createStub(ComputeResource.class, clusterMoref);
        }

        if (datastoreId != null) {
            logger.trace("Handle datastore {}...", datastoreId);
            ManagedObjectReference datastoreMoref = IdUtils.createDatastoreMoRef(vlsiUtil.idToMoid(datastoreId), null);
            this.datastore = vlsiClient.createStub(Datastore.class, datastoreMoref);
        }
    }

    /**
     * When neither a pool nor a host was given, validate leaves the cluster as the only compute
     * target, so its resource pool is requested and false is returned; the caller then goes to
     * getResourcePoolDone. Otherwise the owning compute resource is requested and true is
     * returned; the caller then goes to getComputeResourceOrResourcePoolDone. If both a pool and a
     * host were given, only the pool's owner is looked up.
     */
    boolean getComputeResourceOrResourcePoolStart() {
        Future<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();

        if (resourcePool == null && host == null) {
            // if cluster is specified, need to get its resource pool
            this.computeResource.getResourcePool(future);
            activity.registerFuture(GET_RESOURCE_POOL, future);
            return false;
        }

        // resource pool or host was specified. we can get its owner (cluster) directly.
        if (resourcePool != null) {
            this.resourcePool.getOwner(future);
        } else if (host != null){
            // A host's parent is read as its compute resource.
            this.host.getParent(future);
        }
        activity.registerFuture(GET_COMPUTE_RESOURCE, future);
        return true;
    }

    /**
     * The error follows the same order as the Start method: the pool error if a pool stub exists,
     * otherwise the host error.
     */
    private Throwable resourcePoolOrHostNotFoundException() {
        if (resourcePool != null) {
            return VapiErrorBuilder.build(NotFound.class,
                    "com.vmware.api.vcenter.vm.resourcepool_not_found", resourcePoolId);
        }

        return VapiErrorBuilder.build(NotFound.class,
                "com.vmware.api.vcenter.host.not_found", hostId);
    }

    /**
     * Processes the result of the service call initiated in getComputeResourceOrResourcePoolStart()
     * and throws vAPI errors for failures reported by vSphere.
     *
     * @return true if a request for the compute resource's resource pool was started
     * @throws Throwable
     */
    boolean getComputeResourceOrResourcePoolDone() throws Throwable {
        ManagedObjectReference crMoref;
        ComputeResource cr;
        try {
            crMoref = (ManagedObjectReference) activity.getFutureResult(GET_COMPUTE_RESOURCE);
            cr = (ComputeResource) vlsiClient.createStub(ComputeResource.class, crMoref);
        } catch (ClassCastException e ) {
            // the Future does not hold a ManagedObjectReference, so most likely, the service call did not succeed
            throw resourcePoolOrHostNotFoundException();

        } catch (ExecutionException e) {
            if (e.getCause() instanceof ManagedObjectNotFound) {
                throw resourcePoolOrHostNotFoundException();
            }
            // Causes other than ManagedObjectNotFound are rethrown unwrapped.
            throw e.getCause();
        }

        if (this.computeResource == null) {
            // no compute resource, so it must have been derived from resourcePool or host.
            this.computeResource = cr;

        } else if (!this.computeResource._getRef().getValue().equals(cr._getRef().getValue())) {
            // the compute resource specified in request differs from the parent of the resourcePool/host.
            if (resourcePool != null) {
                throw (InvalidArgument) VapiErrorBuilder.build(InvalidArgument.class,
                        "com.vmware.api.vcenter.vm.resourcepool_does_not_belong_to_cluster",
                        resourcePoolId, clusterId);
            } else {
                throw (InvalidArgument) VapiErrorBuilder.build(InvalidArgument.class,
                        "com.vmware.api.vcenter.vm.host_does_not_belong_to_cluster",
                        hostId, clusterId);
            }
        }

        // For example, if a host and a cluster were given and the host's parent has the same moid
        // as the cluster, the check above passes, the cluster's pool is requested here and true is
        // returned. Only the moid strings are compared, not the object types.
        if (this.resourcePool == null) {
            // no resourcePool, so need to get it
            Future<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
            this.computeResource.getResourcePool(future);
            activity.registerFuture(GET_RESOURCE_POOL, future);

            // resource pool request started
            return true;

        }
        // resourcePool was given, nothing more to request
        return false;
    }

    /**
     * This reads the GET_RESOURCE_POOL future registered by either the Start method (when it
     * returned false) or the Done method (when it returned true). Afterwards getResourcePoolRef is
     * non-null.
     */
    void getResourcePoolDone() throws Throwable {
        try {
            ManagedObjectReference rpMoref = (ManagedObjectReference) activity.getFutureResult(GET_RESOURCE_POOL);
            this.resourcePool = vlsiClient.createStub(ResourcePool.class, rpMoref);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof ManagedObjectNotFound) {
                // it can only mean that the given cluster was not found
                throw (NotFound) VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.cluster_not_found", clusterId);
            }
            throw e.getCause();
        }
    }

    /**
     * This requires computeResource to be set, either from the cluster id or by
     * getComputeResourceOrResourcePoolDone.
     */
    void getEnvironmentBrowserStart() {
        Future<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
        this.computeResource.getEnvironmentBrowser(future);
        activity.registerFuture(GET_ENVIRONMENT_BROWSER, future);
    }

    EnvironmentBrowser getEnvironmentBrowserDone() throws Throwable {
        ManagedObjectReference envBrowserMoref = (ManagedObjectReference) activity.getUncheckedFutureResult(GET_ENVIRONMENT_BROWSER);
        // A null reference becomes a ResourceInaccessible error instead of a stub built on null.
        if (envBrowserMoref == null) {
            throw (ResourceInaccessible) VapiErrorBuilder.build(ResourceInaccessible.class,
                    "com.vmware.api.vcenter.vm.environment_browser_unavailable");
        }
        return (EnvironmentBrowser) vlsiClient.createStub(EnvironmentBrowser.class, envBrowserMoref);
    }

    /**
     * getComputeResourceHostStart and getDatastoreHostStart must both have been called in an
     * earlier phase. For example, cluster hosts {h1, h2} and a datastore mounted only on {h3} are
     * disjoint, which gives datastore_not_mounted_to_any_host. With host h1 given and the
     * datastore mounted on {h2}, the result is datastore_not_mounted_to_host. An empty set on
     * either side also counts as disjoint.
     */
    void validateHostsDatastoresAndComputeResources() throws Throwable {

        Set<ManagedObjectReference> crHosts = null;
        Set<ManagedObjectReference> dsHosts = null;

        // every catch block deliberately throws. this way, errors are created regardless of which
        // phase of processing the exception originates from.
        try {
            crHosts = getComputeResourceHostDone();
        } catch (ExecutionException e) {
            throw getVapiErrorForComputeResourcePropertyAccess(e);
        }

        try {
            dsHosts = getDatastoreHostDone();
        } catch (ExecutionException e) {
            throw getVapiErrorForDatastorePropertyAccess(e);
        }

        if (Collections.disjoint(crHosts, dsHosts)) {
            if (host == null) {
                throw (InvalidArgument) VapiErrorBuilder.build(InvalidArgument.class,
                        "com.vmware.api.vcenter.vm.datastore_not_mounted_to_any_host",
                        datastoreId);
            }

            throw (InvalidArgument) VapiErrorBuilder.build(InvalidArgument.class,
                        "com.vmware.api.vcenter.vm.datastore_not_mounted_to_host",
                        datastoreId, hostId);
        }
    }

    void getDatastoreNameStart() {
        Future<String> future = new BlockingFuture<String>();
        // This requires the datastore stub, which exists whenever validate has passed and the
        // stubs were created.
        this.datastore.getName(future);
        activity.registerFuture(GET_DATASTORE_NAME, future);
    }

    /**
     * ManagedObjectNotFound becomes datastore_not_found carrying the datastore id. Other causes
     * are rethrown unwrapped.
     */
    String getDatastoreNameDone() throws Throwable {
        try {
            return (String) activity.getFutureResult(GET_DATASTORE_NAME);
        } catch (ExecutionException e) {
            throw getVapiErrorForDatastorePropertyAccess(e);
        }
    }

    void getComputeResourceHostStart() {
        // This must stay in step with getComputeResourceHostDone, which reads GET_CLUSTER_HOSTS
        // only under this same condition.
        if (this.host == null) {
            // only need to call the service if cluster was given
            Future<ManagedObjectReference[]> crHosts = new BlockingFuture<ManagedObjectReference[]>();
            this.computeResource.getHost(crHosts);
            activity.registerFuture(GET_CLUSTER_HOSTS, crHosts);
        }
    }

    private Set<ManagedObjectReference> getComputeResourceHostDone() throws ExecutionException {

        Set<ManagedObjectReference> crHosts = new HashSet<ManagedObjectReference>();

        if (this.host == null) {
            // use the results retrieved from the vCenter server
            ManagedObjectReference[] hosts = (ManagedObjectReference[]) activity.getFutureResult(GET_CLUSTER_HOSTS);
            // A null host array gives an empty set, which the disjoint check then rejects.
            if (hosts != null) {
                for (ManagedObjectReference host : hosts) {
                    crHosts.add(host);
                }
            }
        } else {
            // only one host was given
            crHosts.add(this.host._getRef());
        }
        return crHosts;
    }

    void getDatastoreHostStart() {
        Future<Datastore.HostMount[]> dsHostFuture = new BlockingFuture<Datastore.HostMount[]>();
        // Each HostMount entry's key is read later as the host reference for the overlap check.
        this.datastore.getHost(dsHostFuture);
        activity.registerFuture(GET_DATASTORE_HOSTS, dsHostFuture);
    }

    private Set<ManagedObjectReference> getDatastoreHostDone() throws ExecutionException{
        Datastore.HostMount[] hostMounts = (Datastore.HostMount[]) activity.getFutureResult(GET_DATASTORE_HOSTS);
        Set<ManagedObjectReference> dsHosts = new HashSet<ManagedObjectReference>();
        if (hostMounts != null) {
            for (Datastore.HostMount hostMount : hostMounts){
                dsHosts.add(hostMount.key);
            }
        }
        return dsHosts;
    }

    /**
     * A specific message is put first, ahead of the messages converted from the fault. The id is
     * chosen in the order cluster, then pool, then host, and this order differs from the lookup
     * order in getComputeResourceOrResourcePoolStart. Non-not-found causes are returned for the
     * caller to throw.
     */
    private Throwable getVapiErrorForComputeResourcePropertyAccess(ExecutionException e) {
        if (e.getCause() instanceof ManagedObjectNotFound) {
            ManagedObjectNotFound monf = (ManagedObjectNotFound) e.getCause();
            List<LocalizableMessage> msgList = ErrorLib.convertRuntimeFaultToVapiMessages(monf);
            if (clusterId != null) {
                msgList.add(0, messageFactory.getLocalizableMessage(
                        "com.vmware.api.vcenter.vm.cluster_not_found", clusterId));
            } else if (resourcePoolId != null) {
                msgList.add(0, messageFactory.getLocalizableMessage(
                        "com.vmware.api.vcenter.vm.resourcepool_not_found", resourcePoolId));
            } else if (hostId != null) {
                msgList.add(0, messageFactory.getLocalizableMessage(
                        "com.vmware.api.vcenter.host.not_found", hostId));
            }
            return VapiErrorBuilder.build(NotFound.class, msgList);
        }
        return  e.getCause();
    }

    /**
     * Any not-found fault is blamed on the datastore, whichever property read raised it.
     */
    private Throwable getVapiErrorForDatastorePropertyAccess(ExecutionException e) {
        if (e.getCause() instanceof ManagedObjectNotFound) {
            return VapiErrorBuilder.build(NotFound.class,
                    "com.vmware.api.vcenter.vm.datastore_not_found", datastoreId);
        }
        return  e.getCause();
    }


}
