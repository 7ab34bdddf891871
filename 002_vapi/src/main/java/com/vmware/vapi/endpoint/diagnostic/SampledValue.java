package com.vmware.vapi.endpoint.diagnostic;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for sampled values that keep a list of recent values up to a
 * configurable capacity.
 *
 * This class implements DiagnosticValue by storing the values in a list of
 * fixed capacity and removing older values.
 *
 * @param <T> The type of the value to be added.
 */
public class SampledValue<T> implements DiagnosticValue<T>{
   /**
    * Oldest values sit at the head and newest at the tail.
    */
   private final LinkedList<T> list;
   private int capacity;

   /**
    * Constructor. Creates an empty list with a default capacity of 10.
    */
   public SampledValue() {
      list = new LinkedList<T>();
      capacity = 10;
   }

   @Override
   public synchronized void addValue(T value) {
      list.add(value);
      updateSamples();
   }

   /**
    * Return an unmodifiable snapshot of the values that have been recorded with
    * this instance.
    *
    * @return The recorded values, up to the sample capacity.
    */
   public synchronized List<T> getValues() {
      // The result is a copy taken under the lock, so later adds and evictions do not show through it.
      return Collections.unmodifiableList(new LinkedList<T>(list));
   }

   /**
    * Get the capacity of this sampled value.
    *
    * @return The maximum number of values sampled at any one time.
    */
   public synchronized int getCapacity() {
      return capacity;
   }

   /**
    * Set the sampling capacity.
    *
    * @param capacity The new sampling capacity, must be a positive integer.
    * @throws IllegalArgumentException If the supplied argument is not a positive
    *    number.
    */
   public synchronized void setCapacity(int capacity) {
      if (capacity <= 0) {
         throw new IllegalArgumentException("capacity must be positive.");
      }
      // Lowering the capacity trims at once: ten values with capacity 4 drop the six oldest.
      this.capacity = capacity;
      updateSamples();
   }

   /**
    * Remove any extra samples beyond what is allowed by capacity. Typically,
    * this method should only pop one value.
    */
   private void updateSamples() {
      //Keep samples below capacity
      while (capacity < list.size()) {
         // poll removes from the head, so the oldest values are evicted first.
         list.poll();
      }
   }

   @Override
   public synchronized void reset() {
      // Only the values are cleared; the capacity is kept.
      list.clear();
   }
}
