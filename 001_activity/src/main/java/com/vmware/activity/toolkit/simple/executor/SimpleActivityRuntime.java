/*
 * Holds the mutable progress of one submitted activity next to the future its caller gets. Every
 * field but the future can be replaced through setters. shallowCopy copies all of them into a new
 * holder that shares the same future, activity and snapshot objects.
 */
package com.vmware.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.SettableFuture;
import com.vmware.activity.toolkit.persistence.dao.SimpleActivityDao;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.SimpleActivity;

/**
 * An activity in the executor: its future, the phase it ran last and the one to run next, its life cycle step, the
 * index of the next hook to run and its latest snapshot.
 * 
 */
public class SimpleActivityRuntime<T> {

   /**
    * Final, so every copy made by shallowCopy points to this same future, and completing it
    * through any copy completes the future the submitter holds.
    */
   private final SettableFuture<T> future;
   private SimpleActivity<T> activity;
   private Phase phase;
   private Phase nextPhase;
   private ActivityLifeCycle lifecycleStep;
   /**
    * As an int field it starts at 0, so a fresh runtime points at the first hook.
    */
   private int hookIndex;
   private SimpleActivityDao.ActivitySnapshot snapshot;

   public SimpleActivityRuntime(final SettableFuture<T> future, final SimpleActivity<T> activity) {
      this.future = future;
      this.activity = activity;
   }

   public SettableFuture<T> getFuture() {
      return this.future;
   }

   public SimpleActivity<T> getActivity() {
      return this.activity;
   }

   public void setActivity(final SimpleActivity<T> activity) {
      this.activity = activity;
   }

   public Phase getPhase() {
      return this.phase;
   }

   public void setPhase(final Phase phase) {
      this.phase = phase;
   }

   public Phase getNextPhase() {
      return this.nextPhase;
   }

   public void setNextPhase(final Phase nextPhase) {
      this.nextPhase = nextPhase;
   }

   public ActivityLifeCycle getLifeCycleStep() {
      return this.lifecycleStep;
   }

   public void setLifecycleStep(final ActivityLifeCycle lifecycleStep) {
      this.lifecycleStep = lifecycleStep;
   }

   public int getHookIndex() {
      return this.hookIndex;
   }

   public void setHookIndex(final int hookIndex) {
      this.hookIndex = hookIndex;
   }

   public SimpleActivityDao.ActivitySnapshot getSnapshot() {
      return this.snapshot;
   }

   public void setSnapshot(final SimpleActivityDao.ActivitySnapshot snapshot) {
      this.snapshot = snapshot;
   }

   /**
    * A new runtime with the same future, activity and progress.
    */
   public SimpleActivityRuntime<T> shallowCopy() {
      // Only references are copied: a later setter call on either holder leaves the other
      // unchanged, but changes made inside the shared activity or snapshot objects are seen
      // through both.
      final SimpleActivityRuntime<T> copy = new SimpleActivityRuntime<T>(this.future, this.activity);
      copy.phase = this.phase;
      copy.nextPhase = this.nextPhase;
      copy.lifecycleStep = this.lifecycleStep;
      copy.hookIndex = this.hookIndex;
      copy.snapshot = this.snapshot;
      return copy;
   }
}
