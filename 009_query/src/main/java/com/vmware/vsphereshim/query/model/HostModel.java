/*
 * Holds one host row: its identifier, name, connection state, power state and parent string, all
 * set once in the constructor.
 */
package com.vmware.vsphereshim.query.model;

import com.vmware.vim.binding.vim.HostSystem;

public class HostModel {
   private String host;
   private String name;
   private HostSystem.ConnectionState connectionState;
   private HostSystem.PowerState powerState;
   private String parent;

   /**
    * Power state and connection state keep the HostSystem enum types, while the identifier and
    * parent are plain strings. None of the arguments is checked for null.
    */
   public HostModel(String host, String name, HostSystem.ConnectionState connectionState,
                    HostSystem.PowerState powerState, String parent) {
      this.host = host;
      this.name = name;
      this.connectionState = connectionState;
      this.powerState = powerState;
      this.parent = parent;
   }

   public String getHost() {
      return host;
   }
   public String getName() {
      return name;
   }
   public String getParent() {
      return parent;
   }
   public HostSystem.ConnectionState getConnectionState() {
      return connectionState;
   }
   public HostSystem.PowerState getPowerState() {
      return powerState;
   }
}
