/*
 * Implements Inventory without doing any lookups. Every method, whether it lists datacenters,
 * datastores, folders, networks, resource pools, hosts or compute resources, or finds entries by
 * name or a VM by instance UUID, throws NotImplemented at once without reading its arguments.
 * NotImplemented is unchecked and private, so callers cannot catch it by name. They see only a
 * RuntimeException, which propagates out of any code that uses this Inventory.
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
 * Dataservice Impl raises not implemented exception when called.
 */
public class DataServiceInventoryImpl implements Inventory {

    /**
     * It carries no message and no cause, so a stack trace shows only this class name and the
     * throwing method.
     */
    private static class NotImplemented extends RuntimeException {
    }

    @Override
    public List<Datacenter> getAllDatacenters() {
        throw new NotImplemented();
    }

    @Override
    public List<Datastore> findMatchingDatastores(String name) {
        throw new NotImplemented();
    }

    @Override
    public List<Datastore> getAllDatastores() {
        throw new NotImplemented();
    }

    @Override
    public List<Folder> findMatchingFolders(String name, TypeName type) {
        throw new NotImplemented();
    }

    @Override
    public List<Folder> getAllFolders() {
        throw new NotImplemented();
    }

    @Override
    public List<Network> findMatchingNetworks(String name, TypeName type) {
        throw new NotImplemented();
    }

    @Override
    public List<Network> getAllNetworks() {
        throw new NotImplemented();
    }

    @Override
    public List<ResourcePool> findMatchingResourcePools(String name) {
        throw new NotImplemented();
    }

    @Override
    public List<ResourcePool> getAllResourcePools() {
        throw new NotImplemented();
    }

    @Override
    public List<HostSystem> getAllHosts() {
        throw new NotImplemented();
    }

    @Override
    public ManagedObjectReference findVirtualMachineByInstanceUuid(String vmId) {
        throw new NotImplemented();
    }

    @Override
    public List<ComputeResource> getAllComputeResources() {
        throw new NotImplemented();
    }
}
