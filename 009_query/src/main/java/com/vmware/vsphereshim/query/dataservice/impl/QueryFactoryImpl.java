/*
 * Creates query builders for each kind of vSphere object, and binds every builder to the
 * ResourceModel service given at construction. Each from... call returns a new builder.
 * Predicates, projections, sort and limit set on one builder therefore stay out of every other
 * builder, while all builders share the one service instance.
 */
package com.vmware.vsphereshim.query.dataservice.impl;

import com.vmware.cis.data.ResourceModel;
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

/**
 * Implementation of {@link QueryFactory} that returns implementations of
 * the various query classes based on Resource Model Service calls.
 */
public class QueryFactoryImpl implements QueryFactory {

   /**
    * The service handed to every builder created here. It is assigned only in the constructor, so
    * all builders from one factory query through the same service.
    */
   private ResourceModel rmSvc;

   /**
    * Construct the query factory.
    * 
    * @param rmSvc
    *           the resource model service used to execute queries
    */
   public QueryFactoryImpl(ResourceModel rmSvc) {
      this.rmSvc = rmSvc;
   }

   @Override
   public ClusterQuery fromCluster() {
      // Each call builds a new object, so conditions chained on one query never reach a query
      // obtained earlier or later. Every method below follows the same rule.
      return new ClusterQueryImpl(rmSvc);
   }

   @Override
   public ComputeResourceQuery fromComputeResource() {
      return new ComputeResourceQueryImpl(rmSvc);
   }

   @Override
   public DVPortgroupQuery fromDVPortygroup() {
      return new DVPortgroupQueryImpl(rmSvc);
   }

   @Override
   public DatacenterQuery fromDatacenter() {
      return new DatacenterQueryImpl(rmSvc);
   }

   @Override
   public DatastoreQuery fromDatastore() {
      return new DatastoreQueryImpl(rmSvc);
   }

   @Override
   public FolderQuery fromFolder() {
      return new FolderQueryImpl(rmSvc);
   }

   @Override
   public HostQuery fromHost() {
      return new HostQueryImpl(rmSvc);
   }

   @Override
   public NetworkQuery fromNetwork() {
      return new NetworkQueryImpl(rmSvc);
   }

   @Override
   public OpaqueNetworkQuery fromOpaqueNetwork() {
      return new OpaqueNetworkQueryImpl(rmSvc);
   }

   @Override
   public ResourcePoolQuery fromResourcePool() {
      return new ResourcePoolQueryImpl(rmSvc);
   }

   @Override
   public VirtualMachineQuery fromVirtualMachine() {
      return new VirtualMachineQueryImpl(rmSvc);
   }

}
