/*
 * Stores each activity's latest state in a concurrent map keyed by the pair of handle and activity
 * class name. Every save replaces the stored state and delete removes it. insert and save both
 * build a fresh snapshot from SimpleActivityPropertyAccess.cloneState, so the injected property
 * access must be set before either is called. Lookups by handle, or by handle and entity id, scan
 * every stored entry instead of using the key.
 */
package com.vmware.activity.toolkit.persistence.dao;

import com.vmware.activity.toolkit.persistence.model.SimpleActivityModel;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.activity.toolkit.simple.SimpleActivityPropertyAccess;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps the snapshots of the running activities in memory, keyed by handle and activity class, and forgets them on
 * delete. Nothing outlives the process, so there is never an activity to resume.
 * 
 */
public class InMemorySimpleActivityDao implements SimpleActivityDao {

   /**
    * Pairs the entry, which carries the names used for lookup, with the snapshot holding its state
    * and phase.
    */
   private static class Stored {
      private final Entry entry;
      private final ActivitySnapshot snapshot;

      Stored(final Entry entry, final ActivitySnapshot snapshot) {
         this.entry = entry;
         this.snapshot = snapshot;
      }
   }

   @Autowired
   private SimpleActivityPropertyAccess activityPropertyAccess;

   /**
    * The key is (handle, class name), so the same handle under two activity classes gives two
    * separate entries.
    */
   private final Map<Pair<String, String>, Stored> activities = new ConcurrentHashMap<Pair<String, String>, Stored>();

   @Override
   public List<Entry> findAllActivities() {
      return Collections.emptyList();
   }

   @Override
   public SimpleActivityModel getSimpleActivityModel(final String handle, final String entityId) {
      for (final Stored stored : this.activities.values()) {
         if (stored.entry.getHandle().equals(handle) && stored.entry.getEntityId().equals(entityId)) {
            return new SimpleActivityModel(stored.entry.getActivityName(), handle, entityId, stored.snapshot.getPhase());
         }
      }
      return null;
   }

   @Override
   public Map<String, Serializable> getState(final String handle) {
      for (final Stored stored : this.activities.values()) {
         if (stored.entry.getHandle().equals(handle)) {
            // Copies into a new HashMap because the snapshot's map is unmodifiable; changes to the
            // copy never reach the stored snapshot.
            return new HashMap<String, Serializable>(stored.snapshot.getState());
         }
      }
      return null;
   }

   @Override
   public ActivitySnapshot generateSnapshot(final Map<String, Serializable> state, final Phase phase) {
      return new ActivitySnapshot(state, phase);
   }

   @Override
   public ActivitySnapshot insert(final SimpleActivity<?> activity) {
      // A second insert with the same handle and class replaces the first, since both map to the
      // same key.
      return save(activity, SimpleActivity.PHASES.phaseBegin(), null);
   }

   @Override
   public ActivitySnapshot save(final SimpleActivity<?> activity, final Phase phase, final ActivitySnapshot snapshot) {
      // The snapshot passed in is not read; the new one is built from the activity's fields as
      // they are at this moment.
      final ActivitySnapshot newSnapshot = generateSnapshot(this.activityPropertyAccess.cloneState(activity), phase);
      final Entry entry = new Entry(activity.getClass().getName(), activity.getHandle(), activity.getEntityId());
      this.activities.put(key(entry), new Stored(entry, newSnapshot));
      return newSnapshot;
   }

   @Override
   public void delete(final SimpleActivity<?> activity) {
      // Builds the same key as key(entry), because save names the entry after
      // activity.getClass().getName().
      this.activities.remove(Pair.of(activity.getHandle(), activity.getClass().getName()));
   }

   @Override
   public void delete(final Entry entry) {
      this.activities.remove(key(entry));
   }

   private static Pair<String, String> key(final Entry entry) {
      return Pair.of(entry.getHandle(), entry.getActivityName());
   }
}
