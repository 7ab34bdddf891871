/*
 * Declares the inventory lookups the shim offers over vSphere managed objects. For each kind it
 * can list every object, and some kinds can also be looked up by name, with folders and networks
 * narrowed further by a VMODL type name.
 */
package com.vmware.vsphereshim.lib;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;

import java.util.List;

/**
 * An interface implemented by this shim to return vSphere managed objects.
 */
public interface Inventory {

	List<Datacenter> getAllDatacenters();

	List<Datastore> findMatchingDatastores(String name);

	List<Datastore> getAllDatastores();

	List<Folder> findMatchingFolders(String name, TypeName typeName);

	List<Folder> getAllFolders();

	List<HostSystem> getAllHosts();

	List<Network> findMatchingNetworks(String name, TypeName typeName);

	List<Network> getAllNetworks();

	List<ResourcePool> findMatchingResourcePools(String name);

	/**
	 * Unlike the other finders, this returns a single managed object reference rather than a list
	 * of typed objects.
	 */
	ManagedObjectReference findVirtualMachineByInstanceUuid(String name);

	List<ComputeResource> getAllComputeResources();

	List<ResourcePool> getAllResourcePools();
}
