/*
 * Holds one cluster row: the cluster's id string, its name, its HA and DRS flags and a resource
 * pool string, each set once in the constructor and returned by getters. Boolean objects let a
 * flag be null.
 */
package com.vmware.vsphereshim.query.model;

public class ClusterModel {
   private String cluster;
   private String name;
   private Boolean haEnabled;
   private Boolean drsEnabled;
   private String resourcePool;

   public ClusterModel(String cluster, String name, Boolean haEnabled,
                       Boolean drsEnabled, String resourcePool) {
      this.cluster = cluster;
      this.name = name;
      this.haEnabled = haEnabled;
      this.drsEnabled = drsEnabled;
      this.resourcePool = resourcePool;
   }

   public String getCluster() {
      return cluster;
   }
   public String getName() {
      return name;
   }
   public Boolean getHaEnabled() {
      return haEnabled;
   }
   public Boolean getDrsEnabled() {
      return drsEnabled;
   }
   public String getResourcePool() {return resourcePool;}
}
