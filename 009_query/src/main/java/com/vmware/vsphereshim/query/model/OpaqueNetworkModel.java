/*
 * Holds an opaque network's identifier and name, both assigned once in the constructor and exposed
 * only through getters.
 */
package com.vmware.vsphereshim.query.model;

public class OpaqueNetworkModel {
   private String opaqueNetwork;
   private String name;

   public OpaqueNetworkModel(String opaqueNetwork, String name) {
      this.opaqueNetwork = opaqueNetwork;
      this.name = name;
   }

   public String getOpaqueNetwork() {
      return opaqueNetwork;
   }
   public String getName() {
      return name;
   }
}
