/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** References to the managers of the policy API. */
public class ServiceInstanceContent implements DynamicData {
   private static final long serialVersionUID = 1L;

   /**
    * The published content also holds references to the about info, the session manager and the
    * capability metadata manager, which this stub lacks.
    */
   public ManagedObjectReference profileManager;
   public ManagedObjectReference placementSolver;
   public ManagedObjectReference complianceManager;
   public ManagedObjectReference replicationManager;

   public ManagedObjectReference getProfileManager() {
      return profileManager;
   }

   public void setProfileManager(ManagedObjectReference profileManager) {
      this.profileManager = profileManager;
   }

   public ManagedObjectReference getPlacementSolver() {
      return placementSolver;
   }

   public void setPlacementSolver(ManagedObjectReference placementSolver) {
      this.placementSolver = placementSolver;
   }

   public ManagedObjectReference getComplianceManager() {
      return complianceManager;
   }

   public void setComplianceManager(ManagedObjectReference complianceManager) {
      this.complianceManager = complianceManager;
   }

   public ManagedObjectReference getReplicationManager() {
      return replicationManager;
   }

   public void setReplicationManager(ManagedObjectReference replicationManager) {
      this.replicationManager = replicationManager;
   }
}
