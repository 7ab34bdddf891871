package com.vmware.vsphereshim.query.model;

/**
 * Holds one datacenter row. The data service query fills it through the setters; the query
 * library builds it whole.
 */
public class DatacenterModel {
   private String id;
   private String name;
   private String parent;
   private String hostFolder;

   public DatacenterModel() {
   }

   public DatacenterModel(String id, String name, String parent, String hostFolder) {
      this.id = id;
      this.name = name;
      this.parent = parent;
      this.hostFolder = hostFolder;
   }

   public String getId() {
      return id;
   }
   public void setId(String id) {
      this.id = id;
   }
   public String getName() {
      return name;
   }
   public void setName(String name) {
      this.name = name;
   }
   public String getParent() {
      return parent;
   }
   public String getHostFolder() {
      return hostFolder;
   }
}
