package com.vmware.vsphereshim.query;

/**
 * Provides entry methods for starting different queries based on the type of
 * inventory items, to be queried upon.
 */
public interface QueryFactory {

  /**
   * Starts a query for clusters.
   *
   * @return The {@linkplain ClusterQuery} instance.
   */
  public ClusterQuery fromCluster();

  /**
   * Starts a query for compute resources.
   *
   * @return The {@linkplain ComputeResourceQuery} instance.
   */
  public ComputeResourceQuery fromComputeResource();

  /**
   * Starts a query for distributed virtual portgroups.
   *
   * @return The {@linkplain DVPortgroupQuery} instance.
   */
  public DVPortgroupQuery fromDVPortygroup();

  /**
   * Starts a query for datacenters.
   *
   * @return The {@linkplain DatacenterQuery} instance.
   */
  public DatacenterQuery fromDatacenter();

  /**
   * Starts a query for datastores.
   *
   * @return The {@linkplain DatastoreQuery} instance.
   */
  public DatastoreQuery fromDatastore();

  /**
   * Starts a query for folders.
   *
   * @return The {@linkplain FolderQuery} instance.
   */
  public FolderQuery fromFolder();

  /**
   * Starts a query for hosts.
   *
   * @return The {@linkplain HostQuery} instance.
   */
  public HostQuery fromHost();

  /**
   * Starts a query for networks.
   *
   * @return The {@linkplain NetworkQuery} instance.
   */
  public NetworkQuery fromNetwork();

  /**
   * Starts a query for opaque networks.
   *
   * @return The {@linkplain OpaqueNetworkQuery} instance.
   */
  public OpaqueNetworkQuery fromOpaqueNetwork();

  /**
   * Starts a query for resource pools.
   *
   * @return The {@linkplain ResourcePoolQuery} instance.
   */
  public ResourcePoolQuery fromResourcePool();

  /**
   * Starts a query for virtual machines.
   *
   * @return The {@linkplain VirtualMachineQuery} instance.
   */
  public VirtualMachineQuery fromVirtualMachine();

}
