/*
 * Holds a distributed port group's identifier and name, both fixed at construction and exposed
 * only through getters.
 */
package com.vmware.vsphereshim.query.model;

public class DVPortgroupModel {
   private String dvPortgroup;
   private String name;

   public DVPortgroupModel(String dvPortgroup, String name) {
      this.dvPortgroup = dvPortgroup;
      this.name = name;
   }

   public String getDVPortgroup() {
      return dvPortgroup;
   }
   public String getName() {
      return name;
   }
}
