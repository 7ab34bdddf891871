package com.vmware.activity.toolkit.simple;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The next step of an activity: the label names the method {@code "phase" + label} and the args are passed to it.
 * Activities get their phases from {@link Phases#of(Class)}. A phase may state the progress reached when it starts
 * and a delay to wait before it runs.
 * 
 */
public class Phase implements Serializable {

   private static final long serialVersionUID = 1L;

   private final String label;
   private final Object[] args;
   private int progress;
   private long delayInMs;

   public Phase(final String label, final Object... args) {
      this.label = label;
      this.args = args;
   }

   public String getLabel() {
      return this.label;
   }

   public Object[] getArgs() {
      return this.args;
   }

   public int getProgress() {
      return this.progress;
   }

   public void setProgress(final int progress) {
      this.progress = progress;
   }

   public long getDelayInMs() {
      return this.delayInMs;
   }

   public void setDelayInMs(final long delayInMs) {
      this.delayInMs = delayInMs;
   }

   @Override
   public String toString() {
      return this.label + Arrays.toString(this.args);
   }
}
