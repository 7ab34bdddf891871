/*
 * Holds the managed object type names that the query classes pass to the base query and use when
 * converting ids into references. The class is declared abstract and holds only constants, so it
 * cannot be instantiated directly.
 */
package com.vmware.vsphereshim.query.dataservice_library.impl;

/**
 * Static Utility class for storing MoType constants
 */
abstract class MoTypes {
    public static final String CLUSTER_COMPUTE_RESOURCE = "ClusterComputeResource";
    public static final String COMPUTE_RESOURCE = "ComputeResource";
    public static final String DATACENTER = "Datacenter";
    public static final String DATASTORE = "Datastore";
    public static final String DISTRIBUTED_VIRTUAL_PORTGROUP = "DistributedVirtualPortgroup";
    public static final String FOLDER = "Folder";
    public static final String HOST = "HostSystem";
    public static final String NETWORK = "Network";
    public static final String OPAQUE_NETWORK = "OpaqueNetwork";
    public static final String RESOURCE_POOL = "ResourcePool";
    public static final String VIRTUAL_MACHINE = "VirtualMachine";
}
