/*
 * Holds a network's identifier and name, assigned in the constructor and read back through
 * getters.
 */
package com.vmware.vsphereshim.query.model;

public class NetworkModel {
   private String network;
   private String name;

   public NetworkModel(String network, String name) {
      this.network = network;
      this.name = name;
   }

   public String getNetwork() {
      return network;
   }
   public String getName() {
      return name;
   }
}
