package com.vmware.activity.toolkit.persistence.dao;

import com.vmware.activity.toolkit.persistence.model.SimpleActivityModel;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.SimpleActivity;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps the state of the activities the executor runs: inserted on submission, saved before each phase but the
 * first, deleted on completion. The executor resumes the activities it finds at start.
 * 
 */
public interface SimpleActivityDao {

   /**
    * Names a stored activity.
    */
   class Entry {
      private final String activityName;
      private final String handle;
      private final String entityId;

      public Entry(final String activityName, final String handle, final String entityId) {
         this.activityName = activityName;
         this.handle = handle;
         this.entityId = entityId;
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

      @Override
      public String toString() {
         return this.activityName + "(handle=" + this.handle + ", entityId=" + this.entityId + ")";
      }
   }

   /**
    * The state of an activity (see {@code SimpleActivityPropertyAccess#cloneState}) as of a phase.
    */
   class ActivitySnapshot {
      private final Map<String, Serializable> state;
      private final Phase phase;

      public ActivitySnapshot(final Map<String, Serializable> state, final Phase phase) {
         this.state = Collections.unmodifiableMap(state);
         this.phase = phase;
      }

      public Map<String, Serializable> getState() {
         return this.state;
      }

      public Phase getPhase() {
         return this.phase;
      }
   }

   /**
    * @return the stored activities to resume
    */
   List<Entry> findAllActivities();

   /**
    * @return the stored record, or {@code null} if there is none
    */
   SimpleActivityModel getSimpleActivityModel(String handle, String entityId);

   /**
    * @return the stored state of the activity with the handle, or {@code null} if there is none
    */
   Map<String, Serializable> getState(String handle);

   ActivitySnapshot generateSnapshot(Map<String, Serializable> state, Phase phase);

   ActivitySnapshot insert(SimpleActivity<?> activity);

   /**
    * Stores the activity's current state as of the phase it is about to run.
    * 
    * @param snapshot the snapshot stored before
    * @return the new snapshot
    */
   ActivitySnapshot save(SimpleActivity<?> activity, Phase phase, ActivitySnapshot snapshot);

   void delete(SimpleActivity<?> activity);

   void delete(Entry entry);
}
