/*
 * Immutable holder returned by the DAO lookup by handle and entity id; the in-memory DAO fills the
 * phase from the latest stored snapshot.
 */
package com.vmware.activity.toolkit.persistence.model;

import com.vmware.activity.toolkit.simple.Phase;

import java.io.Serializable;

/**
 * The stored record of an activity: its class name, handle, entity id and the phase it is at.
 * 
 */
public class SimpleActivityModel implements Serializable {

   private static final long serialVersionUID = 1L;

   private final String activityName;
   private final String handle;
   private final String entityId;
   /**
    * Phase is itself Serializable, so the whole record serializes as long as the phase's args do.
    */
   private final Phase phase;

   public SimpleActivityModel(final String activityName, final String handle, final String entityId,
         final Phase phase) {
      this.activityName = activityName;
      this.handle = handle;
      this.entityId = entityId;
      this.phase = phase;
   }

   public String getActivityName() {
      return this.activityName;
   }

   public String getHandle() {
      return this.handle;
   }

   public String getEntityId() {
      return this.entityId;
   }

   public Phase getPhase() {
      return this.phase;
   }
}
