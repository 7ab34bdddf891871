/*
 * Looks up vSphere inventory objects through a VLSI client by walking the inventory tree from the
 * root folder on every call, with nothing cached. search collects every entity of a requested
 * class by recursing through folders, datacenters and compute resources. Each datacenter visit
 * descends only into the subfolders that can hold that class. The name and type finders run a full
 * search and then filter, leaving out entities that throw ManagedObjectNotFound. Resource pools
 * are collected separately, starting at each compute resource's pool and recursing into child
 * pools, and virtual machines are looked up by instance UUID through the SearchIndex.
 */
package com.vmware.vsphereshim.lib;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.SearchIndex;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VimInventoryImpl implements Inventory {

    private static final StringFormattingLogger logger =
            StringFormattingLogger.get(VimInventoryImpl.class);
    /**
     * The client that every stub and property read goes through; it is set once in the constructor
     * and shared by all lookups.
     */
    private Client vlsiClient;

    public VimInventoryImpl(Client vlsiClient) {
        this.vlsiClient = vlsiClient;
    }

    @Override
    public List<Datacenter> getAllDatacenters() {
        // Datacenters are collected wherever they appear under folders, starting from the root
        // folder.
        return search(vlsiClient, Datacenter.class);
    }

    @Override
    public List<Datastore> findMatchingDatastores(String name) {
        // name must be non-null, since it is the receiver of equals; a datastore matches only on
        // an exact, case-sensitive name.
        List<Datastore> datastores = search(vlsiClient, Datastore.class);
        List<Datastore> result = new ArrayList<Datastore>();
        for (Datastore datastore : datastores) {
            // A datastore whose getName raises ManagedObjectNotFound is left out instead of
            // failing the whole lookup; the other finders use the same pattern.
            try {
                if (name.equals(datastore.getName())) {
                    result.add(datastore);
                }
            } catch (ManagedObjectNotFound ignored) { /* ignored */ }
        }
        return result;
    }

    @Override
    public List<Datastore> getAllDatastores() {
        return search(vlsiClient, Datastore.class);
    }

    @Override
    public List<Folder> findMatchingFolders(String name, TypeName type) {
        // Every folder in the inventory is fetched, including the datastore, host, network and VM
        // folders of each datacenter.
        List<Folder> folders = search(vlsiClient, Folder.class);
        List<Folder> result = new ArrayList<Folder>();
        for (Folder folder : folders) {
            try {
                // The child type array is read for every folder before the name test, so even
                // folders whose name does not match cost this call. A null name or a null type
                // acts as a wildcard: with name "vm" and type null, every folder named "vm"
                // matches, whatever it may contain.
                Set<TypeName> childTypeSet = new HashSet<TypeName>(Arrays.asList(folder.getChildType()));
                if ((name == null || name.equals(folder.getName())) &&
                        (type == null || childTypeSet.contains(type))) {
                    result.add(folder);
                }
            } catch (ManagedObjectNotFound ignored) { /* ignored */ }
        }
        return result;
    }

    @Override
    public List<Folder> getAllFolders() {
        return search(vlsiClient, Folder.class);
    }

    @Override
    public List<HostSystem> getAllHosts() {
        return search(vlsiClient, HostSystem.class);
    }

    @Override
    public List<Network> findMatchingNetworks(String name, TypeName type) {
        List<Network> networks = search(vlsiClient, Network.class);
        List<Network> result = new ArrayList<Network>();
        for (Network network : networks) {
            // The network's type comes from its reference's type string, converted through
            // VLSILib.getTypeName and compared with the requested TypeName. So type filters by the
            // managed object type of the reference, not by the Java class of the stub.
            String networkMoType = network._getRef().getType();
            try {
                if ((name == null || name.equals(network.getName())) &&
                        (type == null || type.equals(VLSILib.getTypeName(networkMoType)))) {
                    result.add(network);
                }
            } catch (ManagedObjectNotFound ignored) { /* ignored */ }
        }
        return result;
    }

    @Override
    public List<Network> getAllNetworks() {
        return search(vlsiClient, Network.class);
    }

    @Override
    public List<ResourcePool> findMatchingResourcePools(String name) {
        // Resource pools cannot come from search, because the tree walk never descends below a
        // compute resource except to its hosts, so getAllResourcePools walks the pool trees
        // instead. name must be non-null.
        List<ResourcePool> resourcePools = getAllResourcePools(vlsiClient);
        List<ResourcePool> result = new ArrayList<ResourcePool>();
        for (ResourcePool resourcePool : resourcePools) {
            try {
                if (name.equals(resourcePool.getName())) {
                    result.add(resourcePool);
                }
            } catch (ManagedObjectNotFound ignored) { /* ignored */ }
        }
        return result;
    }

    @Override
    public List<ComputeResource> getAllComputeResources() {
        return getAllComputeResources(vlsiClient);
    }

    @Override
    public List<ResourcePool> getAllResourcePools() {
        return getAllResourcePools(vlsiClient);
    }

    @Override
    public ManagedObjectReference findVirtualMachineByInstanceUuid(String instanceUuid) {

        // Only the first datacenter returned by the walk is used as the search scope; with no
        // datacenters the result is null and the index is never queried.
        final List<Datacenter> datacenters = getAllDatacenters();
        if (datacenters.size() <= 0) {
            return null;
        }
        final Datacenter datacenter = datacenters.iterator().next();

        final ServiceInstanceContent serviceInstanceContent = getServiceInstanceContent(vlsiClient);
        ManagedObjectReference searchIndexRef = serviceInstanceContent.getSearchIndex();
        SearchIndex searchIndex = vlsiClient.createStub(SearchIndex.class, searchIndexRef);

        // The two true flags ask findByUuid to search virtual machines and to treat the value as
        // an instance UUID rather than a BIOS UUID.
        return searchIndex.findByUuid(datacenter._getRef(), instanceUuid, true, true);
    }

    //
    // Private implementation
    //

    private static ServiceInstanceContent getServiceInstanceContent(Client vlsiClient) {
        // The ServiceInstance is addressed by its fixed type and value, so no prior lookup is
        // needed; its content is fetched again on every call.
        final ManagedObjectReference siRef =
                new ManagedObjectReference("ServiceInstance", "ServiceInstance", null);
        final ServiceInstance si = vlsiClient.createStub(ServiceInstance.class, siRef);
        return si.retrieveContent();
    }

    /**
     * Results come in depth-first pre-order from the root folder. The returned list is read-only,
     * so the finders copy matches into a new list.
     */
    private static <T> List<T> search(Client vlsiClient, Class<T> clazz) {
        List<T> results = new ArrayList<T>();
        final ServiceInstanceContent serviceInstanceContent = getServiceInstanceContent(vlsiClient);
        ManagedObjectReference rootFolderRef = serviceInstanceContent.getRootFolder();
        Folder rootFolder = vlsiClient.createStub(Folder.class, rootFolderRef);
        visitManagedEntity(vlsiClient, rootFolder, clazz, results);
        return Collections.unmodifiableList(results);
    }

    private static <T> void visitFolder(final Client vlsiClient, final Folder folder,
            final Class<T> clazz, final List<T> results) {
        // Each child is wrapped as a generic ManagedEntity stub; visitManagedEntity then chooses
        // how to recurse from instanceof checks on that stub.
        for (ManagedObjectReference ref : folder.getChildEntity()) {
            final ManagedEntity entity = vlsiClient.createStub(ManagedEntity.class, ref);
            visitManagedEntity(vlsiClient, entity, clazz, results);
        }
    }

    private static <T> void visitDatacenter(final Client vlsiClient, final Datacenter datacenter,
                                            final Class<T> clazz, final List<T> results) {

        // Only the datacenter subfolders that can hold the requested class are walked, while a
        // Folder search walks all four. For example, searching Datastore descends into the
        // datastore folder alone, and searching ComputeResource only into the host folder.
        if (clazz == Datastore.class || clazz == StoragePod.class || clazz == Folder.class) {
            ManagedObjectReference ref = datacenter.getDatastoreFolder();
            Folder datastoreFolder = vlsiClient.createStub(Folder.class, ref);
            visitManagedEntity(vlsiClient, datastoreFolder, clazz, results);
        }

        if (clazz == ComputeResource.class || clazz == HostSystem.class || clazz == Folder.class) {
            final ManagedObjectReference ref = datacenter.getHostFolder();
            final Folder hostFolder = vlsiClient.createStub(Folder.class, ref);
            visitManagedEntity(vlsiClient, hostFolder, clazz, results);
        }

        if (clazz == DistributedVirtualSwitch.class || clazz == Network.class ||
                clazz == Folder.class) {
            final ManagedObjectReference ref = datacenter.getNetworkFolder();
            final Folder networkFolder = vlsiClient.createStub(Folder.class, ref);
            visitManagedEntity(vlsiClient, networkFolder, clazz, results);
        }

        if (clazz == VirtualApp.class || clazz == VirtualMachine.class ||
                clazz == Folder.class) {
            final ManagedObjectReference ref = datacenter.getVmFolder();
            final Folder vmFolder = vlsiClient.createStub(Folder.class, ref);
            visitManagedEntity(vlsiClient, vmFolder, clazz, results);
        }
    }

    private static <T> void visitComputeResource(
            final Client vlsiClient, final ComputeResource computeResource,
            final Class<T> clazz, final List<T> results) {
        // Only a HostSystem search enters a compute resource, visiting each of its hosts; for any
        // other class the walk stops here.
        if (clazz == HostSystem.class) {
            ManagedObjectReference[] refs = computeResource.getHost();
            for (ManagedObjectReference ref : refs) {
                final HostSystem host = vlsiClient.createStub(HostSystem.class, ref);
                visitManagedEntity(vlsiClient, host, clazz, results);
            }
        }
    }

    private static <T> void visitManagedEntity(
            final Client vlsiClient, final ManagedEntity entity,
            final Class<T> clazz, final List<T> results) {
        // The entity is added before its children are visited, so a matching parent always
        // precedes its matching descendants. A Folder search therefore also returns the root
        // folder itself, first.
        if (clazz.isInstance(entity)) {
            results.add(clazz.cast(entity));
        }

        // Entities of any other type are leaves whose children are not visited.
        if (entity instanceof Datacenter) {
            visitDatacenter(vlsiClient, (Datacenter)entity, clazz, results);
        } else if (entity instanceof Folder) {
            visitFolder(vlsiClient, (Folder)entity, clazz, results);
        } else if (entity instanceof ComputeResource) {
            visitComputeResource(vlsiClient, (ComputeResource)entity, clazz, results);
        }
    }

    private List<ComputeResource> getAllComputeResources(final Client vlsiClient) {
        return search(vlsiClient, ComputeResource.class);
    }

    private List<ResourcePool> getAllResourcePools(final Client vlsiClient) {
        // Each compute resource contributes the pool that its getResourcePool reference points to,
        // as the root of one tree.
        final List<ComputeResource> computeResources = search(vlsiClient, ComputeResource.class);

        final List<ResourcePool> rootResourcePools = new ArrayList<ResourcePool>(computeResources.size());
        for (ComputeResource cr : computeResources) {
            final ResourcePool resourcePool = vlsiClient.createStub(ResourcePool.class, cr.getResourcePool());
            rootResourcePools.add(resourcePool);
        }

        // Pools are appended tree by tree, so the results follow the compute resource order and
        // each tree lists its root first.
        final List<ResourcePool> allResourcePools = new ArrayList<ResourcePool>();
        for (ResourcePool rp : rootResourcePools) {
            final List<ResourcePool> resourcePoolInTree = getResourcePoolsInTree(vlsiClient, rp);
            allResourcePools.addAll(resourcePoolInTree);
        }
        return allResourcePools;
    }

    private List<ResourcePool> getResourcePoolsInTree(
            final Client vlsiClient,
            final ResourcePool rootResourcePool) {
        final List<ResourcePool> results = new ArrayList<ResourcePool>();
        addResourcePoolTree(vlsiClient, rootResourcePool, results);
        return results;
    }

    private static void addResourcePoolTree(
            final Client vlsiClient,
            final ResourcePool rootResourcePool,
            final List<ResourcePool> resourcePools) {
        // The pool is added before its children, giving pre-order; recursion depth grows with the
        // nesting of child pools.
        resourcePools.add(rootResourcePool);
        final ManagedObjectReference[] resourcePoolRefs = rootResourcePool.getResourcePool();
        for (ManagedObjectReference ref : resourcePoolRefs) {
            final ResourcePool resourcePool = vlsiClient.createStub(ResourcePool.class, ref);
            addResourcePoolTree(vlsiClient, resourcePool, resourcePools);
        }
    }
}
