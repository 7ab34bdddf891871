package com.vmware.vapi.endpoint.diagnostic;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A class for capturing diagnostic values that represent a sequence of events.
 *
 */
public class CounterValue implements DiagnosticValue<Long> {
   /**
    * Atomic so that concurrent adds need no lock.
    */
   private AtomicLong counter;

   /**
    * Public constructor.
    */
   public CounterValue() {
      this.counter = new AtomicLong();
   }

   /**
    * A null value fails on unboxing, and negative values lower the count.
    */
   @Override
   public void addValue(Long value) {
      counter.addAndGet(value);
   }

   /**
    * Return the current counter value.
    * @return The counter value.
    */
   public long getCount() {
      return counter.get();
   }

   @Override
   public void reset() {
      counter.set(0);
   }

}
