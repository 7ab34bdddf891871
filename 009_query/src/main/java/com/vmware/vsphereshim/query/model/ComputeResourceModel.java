/*
 * Holds one compute resource identifier string, set in the constructor and returned unchanged.
 */
package com.vmware.vsphereshim.query.model;

public class ComputeResourceModel {
   private String computeResource;

   public ComputeResourceModel(String computeResource) {
      this.computeResource = computeResource;
   }

   public String getComputeResource() {
      return computeResource;
   }
}
