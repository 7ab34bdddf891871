/*
 * Hands out one new query builder per resource type, each built with the single QueryService given
 * to the factory. Each builder keeps its own filter, select, sort and limit state, so every from
 * call starts an empty query. All the builders send their requests through the same service.
 */
package com.vmware.vsphereshim.query.dataservice_library.impl;

import com.vmware.vsphereshim.query.ClusterQuery;
import com.vmware.vsphereshim.query.ComputeResourceQuery;
import com.vmware.vsphereshim.query.DVPortgroupQuery;
import com.vmware.vsphereshim.query.DatacenterQuery;
import com.vmware.vsphereshim.query.DatastoreQuery;
import com.vmware.vsphereshim.query.FolderQuery;
import com.vmware.vsphereshim.query.HostQuery;
import com.vmware.vsphereshim.query.NetworkQuery;
import com.vmware.vsphereshim.query.OpaqueNetworkQuery;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.ResourcePoolQuery;
import com.vmware.vsphereshim.query.VirtualMachineQuery;

public class QueryFactoryImpl implements QueryFactory {
   /**
    * Shared by every builder created here; the constructor stores it without a null check.
    */
   private QueryService queryService;

   public QueryFactoryImpl(QueryService queryService) {
      this.queryService = queryService;
   }

   @Override
   public ClusterQuery fromCluster() {
      return new ClusterQueryImpl(this.queryService);
   }

   @Override
   public ComputeResourceQuery fromComputeResource() {
      return new ComputeResourceQueryImpl(this.queryService);
   }

   /**
    * The name fromDVPortygroup must match the QueryFactory method it overrides.
    */
   @Override
   public DVPortgroupQuery fromDVPortygroup() {
      return new DVPortgroupQueryImpl(this.queryService);
   }

   @Override
   public DatacenterQuery fromDatacenter() {
      return new DatacenterQueryImpl(this.queryService);
   }

   @Override
   public DatastoreQuery fromDatastore() {
      return new DatastoreQueryImpl(this.queryService);
   }

   @Override
   public FolderQuery fromFolder() {
      return new FolderQueryImpl(this.queryService);
   }

   @Override
   public HostQuery fromHost() {
      return new HostQueryImpl(this.queryService);
   }

   @Override
   public NetworkQuery fromNetwork() { 
      return new NetworkQueryImpl(this.queryService);
   }

   @Override
   public OpaqueNetworkQuery fromOpaqueNetwork() {
      return new OpaqueNetworkQueryImpl(this.queryService);
   }

   @Override
   public ResourcePoolQuery fromResourcePool() {
      return new ResourcePoolQueryImpl(this.queryService);
   }

   @Override
   public VirtualMachineQuery fromVirtualMachine() {
      return new VirtualMachineQueryImpl(this.queryService);
   }
}
